/*
 * Capability profile over Mp4Profile with frame types {0, 3} and zoom, PTZ, HD, extended support
 * and triggered snapshots on. WappPsProfile sets the same values except triggered snapshots.
 */
package app.camera.model;

/**
 * WappMsProfile and SappIsProfile add nothing, so they behave exactly like this class.
 */
public class WappNsProfile extends Mp4Profile {

	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 3 };
	}
	@Override public boolean isZoomSupported() {
		return true;
	}
	@Override public boolean isPtzSupported() {
		return true;
	}
	@Override public boolean isHdSupported() {
		return true;
	}
	@Override public boolean hasExtendedSupport() {
		return true;
	}
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
