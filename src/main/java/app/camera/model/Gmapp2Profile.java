/*
 * Constant true for snapshot triggering, which Gmapp3Profile and any class below inherit unless
 * they override it again.
 */
package app.camera.model;

public class Gmapp2Profile extends ProfileL {
	/**
	 * Snapshot triggering is the only value that differs from ProfileL. Gmapp3Profile extends this
	 * class.
	 */
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
