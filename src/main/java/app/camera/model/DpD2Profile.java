/*
 * Every call returns a new one-element array, so caller edits never persist.
 */
package app.camera.model;

public class DpD2Profile extends ExtendedMp4ProfileVariant {
	/**
	 * A single fps step, replacing whatever ExtendedMp4ProfileVariant provides.
	 */
	@Override public int[] getFpsSteps() {
		return new int[] { 40 };
	}
}
