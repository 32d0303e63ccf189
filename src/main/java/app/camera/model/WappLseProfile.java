/*
 * Capability profile over Mp4Profile with two frame types and two-way, zoom and triggered
 * snapshots on. Stream and quality codes stay as Mp4Profile defines them.
 */
package app.camera.model;

/**
 * WappLseaProfile extends this class and returns null for its stream and quality codes.
 */
public class WappLseProfile extends Mp4Profile {
	
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 1 };
	}
	
	@Override public boolean isTwoWay() {
		return true;
	}
		
	@Override public boolean isZoomSupported() {
		return true;
	}
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
