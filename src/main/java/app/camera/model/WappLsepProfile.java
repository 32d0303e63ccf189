/*
 * Capability profile whose frame types {0, 1} match WappLseProfile, but unlike that class it
 * leaves two-way and triggered snapshots as Mp4Profile has them.
 */
package app.camera.model;

/**
 * Adds playback, PTZ, zoom and extended support on top of Mp4Profile.
 */
public class WappLsepProfile extends Mp4Profile {

	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 1 };
	}
	
	@Override public boolean isPlaybackSupported() {
		return true;
	}

	@Override public boolean isPtzSupported() {
		return true;
	}

	@Override public boolean hasExtendedSupport() {
		return true;
	}

	@Override public boolean isZoomSupported() {
		return true;
	}
}
