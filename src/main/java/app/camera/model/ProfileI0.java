package app.camera.model;

public class ProfileI0 extends ProfileJ0 {
	/**
	 * Forced false here. Every other value comes from ProfileJ0.
	 */
	@Override public boolean isDualStream() {
		return false;
	}
	
}
