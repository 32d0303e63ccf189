/*
 * Answers nine queries over Mp4Profile2 with constants: frame types {0, 3}, and true for dual
 * stream, events, mirror, cloud, recording, extended support, PTZ and zoom. Next to RvdpJsProfile,
 * it adds dual stream and events but leaves alarm bytes and snapshot triggering to Mp4Profile2.
 */
package app.camera.model;

/**
 * Sets many of the same flags as RvdpJsProfile on the same parent, but separately, so a change to one
 * is not reflected in the other.
 */
public class RvdpHsrProfile extends Mp4Profile2 {
	
	@Override public boolean isDualStream() {
		return true;
	}
	
	@Override public boolean isEventSupported() {
		return true;
	}
	
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 3 };
	}
	
	@Override public boolean isMirrorSupported() {
		return true;
	}
	
	@Override public boolean isCloudSupported() {
		return true;
	}
	
	@Override public boolean isRecordingSupported() {
		return true;
	}
	
	@Override public boolean hasExtendedSupport() {
		return true;
	}
	
	@Override public boolean isPtzSupported() {
		return true;
	}
	
	@Override public boolean isZoomSupported() {
		return true;
	}
	
}
