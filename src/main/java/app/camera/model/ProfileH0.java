package app.camera.model;

/**
 * Parent of ProfileE2 and ProfileJ0, and through them of ProfileC2 and ProfileI0.
 */
public class ProfileH0 extends ExtendedMp4ProfileVariant {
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
