/*
 * Capability profile that keeps every WappQsProfile step list, including its seven fps steps.
 */
package app.camera.model;

public class WappQsrProfile extends WappQsProfile {
	/**
	 * Audio is the only value that differs from WappQsProfile.
	 */
	@Override public boolean isAudioEnabled() {
		return true;
	}
}
