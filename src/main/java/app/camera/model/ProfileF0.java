package app.camera.model;

public class ProfileF0 extends ProfileD0 {
	/**
	 * Eight bitrate steps, 1 to 8. ProfileD2 inherits them unchanged.
	 */
	@Override public int[] getBitrateSteps() {
		return new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
	}
}
