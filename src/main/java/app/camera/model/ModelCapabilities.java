/*
 * Contract that every capability profile fulfils: numeric step arrays, byte code lists, the
 * recording file extension, and yes/no feature flags. DeviceModel implements it by forwarding to a
 * chosen profile, and the profile classes answer it with constants. An array getter may return
 * null, as LcRasProfile does for quality codes, so callers check before use.
 */
package app.camera.model;

public interface ModelCapabilities {
    int[] getBitrateLimits();
    int[] getBitrateSteps();
    int[] getEncodingSteps();
    int[] getFpsSteps();
    int[] getFramerateSteps();
    int[] getResolutionSteps();

    byte[] getAlarmBytes();
    byte[] getChannelCodes();
    byte[] getCodecBytes();
    byte[] getFrameTypes();
    byte[] getOsdCodes();
    byte[] getAlarmCodes();
    byte[] getQualityCodes();
    byte[] getStorageCodes();
    byte[] getStreamCodes();

    /**
     * Includes the leading dot, as in ".mp4".
     */
    String getFileExtension();

    boolean isMultiChannel();
    boolean isStorageless();
    boolean hasExtendedSupport();
    boolean isAlarmEnabled();
    boolean isAudioEnabled();
    boolean isCloudSupported();
    boolean isDualStream();
    boolean isEventSupported();
    boolean isHdSupported();
    boolean isHeartbeat();
    boolean isEncrypted();
    boolean isWatermarked();
    boolean isPanoramic();
    boolean isRecordingSupported();
    boolean isMirrorSupported();
    boolean isFeatureSupported();
    boolean isNightMode();
    boolean isMotionDetectSupported();
    boolean isStereoAudio();
    boolean isRotationSupported();
    boolean isPtzSupported();
    boolean isOsdEnabled();
    boolean isPlaybackSupported();
    boolean isPrivacyMask();
    boolean isScheduleSupported();
    boolean isTalkback();
    boolean isTimelapseSupported();
    boolean isTwoWay();
    boolean isUpgradable();
    boolean isZoomSupported();
    boolean isBasicMode();
    boolean isSnapshotTriggered();
}
