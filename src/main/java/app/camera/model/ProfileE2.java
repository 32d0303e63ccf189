package app.camera.model;

/**
 * ProfileC2 extends this class and replaces these fps steps with null.
 */
public class ProfileE2 extends ProfileH0 {
	@Override public boolean isEncrypted() {
		return true;
	}
	@Override public int[] getFpsSteps() {
		return new int[] { 40 };
	}
}
