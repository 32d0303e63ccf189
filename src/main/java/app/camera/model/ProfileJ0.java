package app.camera.model;

public class ProfileJ0 extends ProfileH0 {
	/**
	 * Returns null, not an empty array, so callers must check for null. ProfileI0 inherits this.
	 */
	@Override public byte[] getQualityCodes() {
		return null;
	};
	@Override public int[] getFpsSteps() {
		return new int[] { 40 };
	}
}
