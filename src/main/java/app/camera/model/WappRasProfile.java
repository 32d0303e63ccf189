/*
 * Capability profile that inherits the step lists, flags and null quality codes of WappRcsProfile.
 */
package app.camera.model;

public class WappRasProfile extends WappRcsProfile {
	/**
	 * Playback is the only value that differs from WappRcsProfile.
	 */
	@Override public boolean isPlaybackSupported() {
		return true;
	}
}
