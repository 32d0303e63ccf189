package app.camera.model;

public class ProfileC2 extends ProfileE2 {
	/**
	 * Replaces the {40} from ProfileE2 with null, so callers must handle null.
	 */
	@Override public int[] getFpsSteps() {
		return null;
	}
}
