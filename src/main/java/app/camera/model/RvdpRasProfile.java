/*
 * Capability profile over ExtendedMp4ProfileVariant that sets frame types, storage codes and
 * encryption. RvdpRasuProfile adds fps steps on top of it and RvdpRasrProfile adds bitrate steps.
 */
package app.camera.model;

public class RvdpRasProfile extends ExtendedMp4ProfileVariant {
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 11, 3 };
	}
	@Override public byte[] getStorageCodes() {
		return new byte[] { 0, 1, 2 };
	}
	/**
	 * Forced off here. RvdpRasuProfile and RvdpRasrProfile inherit this.
	 */
	@Override public boolean isEventSupported() {
		return false;
	}
	@Override public boolean isEncrypted() {
		return true;
	}
}
