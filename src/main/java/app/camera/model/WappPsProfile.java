/*
 * Capability profile with frame types {0, 3} and zoom, PTZ, extended support and HD on. It matches
 * WappNsProfile except that triggered snapshots stay inherited.
 */
package app.camera.model;

/**
 * WappPsbProfile extends this class and adds fps, resolution and framerate steps.
 */
public class WappPsProfile extends Mp4Profile {
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 3 };	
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
	@Override public boolean isHdSupported() {
		return true;
	}
}
