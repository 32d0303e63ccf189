/*
 * Gives every ModelCapabilities query its default answer: each boolean query returns false and
 * each array getter builds a new empty array, except getCodecBytes and getFileExtension.
 * Subclasses such as ProfileG2 and ProfileO0 override only the answers that differ, so any method
 * they leave alone reports these defaults all the way down the chain.
 */
package app.camera.model;

public class BaseProfile implements ModelCapabilities {
	@Override public boolean isAlarmEnabled() {
		return false;
	}
	@Override public boolean isAudioEnabled() {
		return false;
	}
	@Override public boolean isMultiChannel() {
		return false;
	}
	/**
	 * ProfileO0 and ProfileF2 override this to true, so their subclasses report panoramic even
	 * though the default is false.
	 */
	@Override public boolean isPanoramic() {
		return false;
	}
	@Override public boolean isDualStream() {
		return false;
	}
	@Override public boolean isScheduleSupported() {
		return false;
	}
	@Override public boolean isPlaybackSupported() {
		return false;
	}
	@Override public boolean isPrivacyMask() {
		return false;
	}
	/**
	 * ProfileO0 turns this and several other flags (OSD, cloud, basic mode, night mode, schedule,
	 * timelapse) to true for its whole branch.
	 */
	@Override public boolean isStorageless() {
		return false;
	}
	@Override public boolean isCloudSupported() {
		return false;
	}
	@Override public boolean isEventSupported() {
		return false;
	}
	@Override public boolean isUpgradable() {
		return false;
	}
	@Override public boolean isZoomSupported() {
		return false;
	}
	@Override public boolean isTwoWay() {
		return false;
	}
	@Override public boolean isMotionDetectSupported() {
		return false;
	}
	@Override public boolean isOsdEnabled() {
		return false;
	}
	@Override public boolean isPtzSupported() {
		return false;
	}
	@Override public boolean isMirrorSupported() {
		return false;
	}
	@Override public boolean isTalkback() {
		return false;
	}
	@Override public boolean hasExtendedSupport() {
		return false;
	}
	@Override public boolean isRecordingSupported() {
		return false;
	}
	@Override public boolean isTimelapseSupported() {
		return false;
	}
	@Override public boolean isStereoAudio() {
		return false;
	}
	@Override public boolean isEncrypted() {
		return false;
	}
	@Override public boolean isWatermarked() {
		return false;
	}
	@Override public boolean isBasicMode() {
		return false;
	}
	@Override public boolean isNightMode() {
		return false;
	}
	@Override public boolean isRotationSupported() {
		return false;
	}
	@Override public boolean isHdSupported() {
		return false;
	}
	@Override public boolean isFeatureSupported() {
		return false;
	}
	@Override public boolean isHeartbeat() {
		return false;
	}
	/**
	 * A new array is made on each call, so callers get length 0 rather than null and can change it
	 * without affecting later calls.
	 */
	@Override public int[] getFpsSteps() {
		return new int[] { };
	}
	/**
	 * Returned unless a subclass overrides it. GmappProfile overrides it with .mp4.
	 */
	@Override public String getFileExtension() {
		return ".avi";
	}
	@Override public int[] getBitrateSteps() {
		return new int[] {};
	}
	@Override public int[] getBitrateLimits() {
		return new int[] {  };
	}
	@Override public int[] getEncodingSteps() {
		return new int[] {  };
	}
	@Override public int[] getResolutionSteps() {
		return new int[] {  };
	}
	/**
	 * Empty by default; ProfileG2 returns four codes and ProfileO0 the single code 0, giving their
	 * branches channel lists of length 4 and 1.
	 */
	@Override public byte[] getChannelCodes() {
		return new byte[] { };
	}
	@Override public byte[] getCodecBytes() {
        // The one array getter with entries here; ProfileL returns the same four values itself, so
        // editing this list does not change ProfileL or its subclasses.
        return new byte[] { 2, 4, 5, 6 };
	}
	@Override public byte[] getQualityCodes() {
		return new byte[] { };
	}
	@Override public byte[] getAlarmBytes() {
		return new byte[] { };
	}
	@Override public byte[] getAlarmCodes() {
		return new byte[] { };
	}
	@Override public int[] getFramerateSteps() {
		return new int[] { };
	}
	@Override public byte[] getOsdCodes() {
		return new byte[] { };
	}
	/**
	 * Empty here, while WappLseaProfile returns null instead. Callers must therefore handle both.
	 */
	@Override public byte[] getStreamCodes() {
		return new byte[] { };
	}
	@Override public byte[] getStorageCodes() {
		return new byte[] { };
	}
	@Override public byte[] getFrameTypes() {
		return new byte[] { };
	}
	@Override public boolean isSnapshotTriggered() {
		return false;
	}
}
