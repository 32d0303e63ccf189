/*
 * Answers every capability query with a constant: seven stream codes, eight bitrate steps, two
 * codec bytes, five bitrate limits, two storage codes, one channel, an .mp4 extension and many
 * true flags. Each array getter builds a new array per call, so a caller that edits the result
 * does not change later answers.
 */
package app.camera.model;

/**
 * Profile extending BaseProfile directly; it does not override getFrameTypes, so frame type
 * lookups use BaseProfile's answer.
 */
public class DwsProfile extends BaseProfile {
    @Override
    public byte[] getStreamCodes() {
        // Code 5 is absent, so these codes are not a contiguous range.
        return new byte[]{0, 1, 2, 3, 4, 6, 7};
    }

    @Override
    public int[] getBitrateSteps() {
        return new int[]{1, 2, 3, 4, 5, 6, 7, 8};
    }

    @Override
    public byte[] getCodecBytes() {
        // Only two codec bytes: indexOfByte((byte) 5) is 1 here, against 2 for {2, 4, 5}.
        return new byte[]{2, 5};
    }

    @Override
    public int[] getBitrateLimits() {
        // Five bitrate limits, paired with eight bitrate steps above.
        return new int[]{5, 10, 15, 30, 60};
    }

    @Override
    public byte[] getStorageCodes() {
        return new byte[]{0, 1};
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    @Override
    public String getFileExtension() {
        return ".mp4";
    }

    @Override
    public boolean isPtzSupported() {
        return true;
    }

    @Override
    public boolean isRecordingSupported() {
        return true;
    }

    @Override
    public byte[] getChannelCodes() {
        // A single channel, code 0.
        return new byte[]{0};
    }

    @Override
    public boolean isFeatureSupported() {
        return true;
    }

    @Override
    public boolean isTimelapseSupported() {
        return true;
    }

    /**
     * Each true flag here is an independent constant. Turning one off means returning false in
     * that method, since none of them reads another value.
     */
    @Override
    public boolean isBasicMode() {
        return true;
    }

    @Override
    public boolean isNightMode() {
        return true;
    }

    @Override
    public boolean isPanoramic() {
        return true;
    }

    @Override
    public boolean isHeartbeat() {
        return true;
    }

    /**
     * Makes DeviceModel.lacksStorageless false.
     */
    @Override
    public boolean isStorageless() {
        return true;
    }

    @Override
    public boolean isRotationSupported() {
        return true;
    }

    @Override
    public boolean isMirrorSupported() {
        return true;
    }

    @Override
    public boolean isEventSupported() {
        return true;
    }

    @Override
    public boolean isOsdEnabled() {
        return true;
    }
}
