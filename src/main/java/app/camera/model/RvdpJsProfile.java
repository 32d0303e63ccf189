/*
 * Answers nine queries over Mp4Profile2 with constants: alarm bytes {0, 1}, frame types {0, 3},
 * and true for PTZ, recording, zoom, mirror, cloud, extended support and snapshot triggering.
 */
package app.camera.model;

/**
 * Every value not overridden here comes from Mp4Profile2.
 */
public class RvdpJsProfile extends Mp4Profile2 {
	
	@Override public byte[] getAlarmBytes() {
		// Two alarm codes; RvdpHsrProfile does not override this and keeps Mp4Profile2's answer.
		return new byte[] { 0, 1 };
	}
	
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 3 };
	}
	
	@Override public boolean isPtzSupported() {
		return true;
	}
	
	@Override public boolean isRecordingSupported() {
		return true;
	}
	
	@Override public boolean isZoomSupported() {
		return true;
	}
	
	@Override public boolean isMirrorSupported() {
		return true;
	}
	
	@Override public boolean isCloudSupported() {
		return true;
	}
	
	@Override public boolean hasExtendedSupport() {
		return true;
	}
	
	/**
	 * RvdpHsrProfile shares the same parent but sets its flags separately, so the two classes can drift
	 * apart.
	 */
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
