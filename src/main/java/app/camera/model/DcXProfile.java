/*
 * Fixes frame types and channel codes at {0, 1}, bitrate limits at 15, 20 and 30, and seven flags
 * at constant answers. Each array getter builds a new array on every call.
 */
package app.camera.model;

/**
 * Every value not overridden here comes from Mp4Profile2.
 */
public class DcXProfile extends Mp4Profile2 {
	
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 1 };
	}
	
	@Override public byte[] getChannelCodes() {
		return new byte[] { 0, 1 };
	}
	
	@Override public int[] getBitrateLimits() {
		// Three limits in ascending order, with 30 the highest.
		return new int[] { 15, 20, 30 };
	}
	
	@Override public boolean isPlaybackSupported() {
		return true;
	}
	
	@Override public boolean isEncrypted() {
		return true;
	}
	
	@Override public boolean isRecordingSupported() {
		return true;
	}
	
	/**
	 * Forced false, whatever Mp4Profile2 returns.
	 */
	@Override public boolean isSnapshotTriggered() {
		return false;
	}
	
	@Override public boolean isMirrorSupported() {
		return true;
	}
	
	@Override public boolean isPrivacyMask() {
		return true;
	}
}
