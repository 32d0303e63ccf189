/*
 * Adds five constant true flags over ProfileO0, for dual stream, upgrade, events, mirror and
 * snapshot triggering, and answers codec lookups with {2, 4, 5, 6}. Gmapp3fProfile inherits all of
 * these unchanged.
 */
package app.camera.model;

/**
 * Gmapp3fProfile extends this class and changes only the frame types.
 */
public class Gmapp3dProfile extends ProfileO0 {

	@Override public boolean isDualStream() {
		return true;
	}
	
	@Override public boolean isUpgradable() {
		return true;
	}
	
	@Override public boolean isEventSupported() {
		return true;
	}
	
	@Override public boolean isMirrorSupported() {
		return true;
	}
	
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
	
	/**
	 * The same four codes as the BaseProfile default that ProfileO0 leaves in place.
	 */
	@Override public byte[] getCodecBytes() {
		return new byte[] { 2, 4, 5, 6 };
	}
}
