/*
 * Capability profile over Mp4Profile with zoom, PTZ and extended support on. Its frame types match
 * WappLsProfile, but watermarking is not overridden.
 */
package app.camera.model;

/**
 * Two-way is enabled here, unlike WappNsProfile and WappPsProfile, which share this parent.
 */
public class WappLscProfile extends Mp4Profile {
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 1, 3 };	
	}
	@Override public boolean isTwoWay() {
		return true;
	}
	@Override public boolean isZoomSupported() {
		return true;
	}
	@Override public boolean isPtzSupported() {
		return true;
	}
	@Override public boolean hasExtendedSupport() {
		return true;
	}
}
