package app.camera.model;

public class ProfileC1 extends Mp4Profile {
	/**
	 * These frame types include 1, unlike ProfileI1 and ProfileL1.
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
