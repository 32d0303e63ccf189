/*
 * Base capability values for its subclasses: frame types {0, 3}, storage codes {0, 1, 2} and
 * events off. Subclasses add fps steps and either encryption or null quality codes.
 */
package app.camera.model;

/**
 * Parent of RvdpRcsrProfile and RvdpRcscProfile, and through them of RvdpOcsroProfile and DpD1Profile.
 */
public class RvdpRcsProfile extends ExtendedMp4ProfileVariant {
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 3 };
	}
	@Override public byte[] getStorageCodes() {
		return new byte[] { 0, 1, 2 };
	}
	@Override public boolean isEventSupported() {
		return false;
	}
}
