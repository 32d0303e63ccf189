package app.camera.model;

public class ProfileE0 extends ProfileD0 {
	/**
	 * The same two steps as ProfileB0. Otherwise identical to ProfileD0.
	 */
	@Override public int[] getFpsSteps() {
		return new int[] { 40, 21 };
	}
}
