package app.camera.model;

public class ProfileL extends ProfileO0 {
	/**
	 * Parent of Gmapp2Profile and Gmapp3Profile. Gmapp3Profile narrows these frame types.
	 */
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 1, 3 };
	}
	@Override public byte[] getCodecBytes() {
		return new byte[] { 2, 4, 5, 6 };
	}
}
