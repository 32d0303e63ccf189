package app.camera.model;

/**
 * Adds dual stream and event support to WideProfile.
 */
public class ProfileC0 extends WideProfile {
	@Override public boolean isDualStream() {
		return true;
	}
	@Override public boolean isEventSupported() {
		return true;
	}
	
}
