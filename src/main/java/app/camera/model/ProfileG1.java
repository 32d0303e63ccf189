package app.camera.model;

public class ProfileG1 extends ProfileF1 {
	/**
	 * Playback is the only value that differs from ProfileF1.
	 */
	@Override public boolean isPlaybackSupported() {
		return true;
	}
}
