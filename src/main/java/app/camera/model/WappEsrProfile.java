/*
 * Capability profile that reuses BasicProfile wholesale apart from a single override.
 */
package app.camera.model;

public class WappEsrProfile extends BasicProfile {
	/**
	 * Audio is on. Every other value comes from BasicProfile.
	 */
	@Override public boolean isAudioEnabled() {
		return true;
	}
	
}
