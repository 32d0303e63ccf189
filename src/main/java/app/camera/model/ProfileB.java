package app.camera.model;

public class ProfileB extends ExtendedFrameRateProfile {
	/**
	 * Audio is the only value that differs from ExtendedFrameRateProfile.
	 */
	@Override public boolean isAudioEnabled() {
		return true;
	}
}
