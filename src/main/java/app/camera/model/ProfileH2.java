package app.camera.model;

public class ProfileH2 extends ProfileL {
	/**
	 * Snapshot triggering is the only value that differs from ProfileL. ProfileI2 extends this
	 * class.
	 */
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
