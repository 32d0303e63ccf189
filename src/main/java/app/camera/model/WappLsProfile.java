/*
 * Capability profile over Mp4Profile with three frame types that turns on zoom and watermarking
 * and leaves two-way and PTZ as inherited.
 */
package app.camera.model;

public class WappLsProfile extends Mp4Profile {
	/**
	 * These frame types include 1, unlike WappNsProfile and WappPsProfile.
	 */
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 1, 3 };
	}
	@Override public boolean isZoomSupported() {
		return true;
	}
	@Override public boolean isWatermarked() {
		return true;
	}
}
