/*
 * Fixed capability profile that extends BaseProfile with constant answers: MP4 files, one channel
 * code, frame types 0, 1 and 3, and PTZ, playback, zoom, timelapse, schedule, event and OSD
 * switched on. Each array getter builds a new array on every call, so a caller may change what it
 * gets without touching later answers. LcRcmProfile and LcRdmProfile extend it and change only a
 * few flags.
 */
package app.camera.model;

public class BaseProfile2 extends BaseProfile {
    @Override
    public byte[] getFrameTypes() {
        // Holding 1 at index 1 and 3 at index 2 makes DeviceModel's getCodeIndex1 return 1 and
        // getCodeIndex3 return 2, so its hasSpecialCode is true for every profile that keeps this
        // list.
        return new byte[]{0, 1, 3};
    }

    @Override
    public byte[] getStreamCodes() {
        return new byte[]{0, 1, 2, 3, 4};
    }

    @Override
    public byte[] getQualityCodes() {
        return new byte[]{0, 1, 2, 3};
    }

    @Override
    public int[] getEncodingSteps() {
        return new int[]{0, 2};
    }

    @Override
    public byte[] getCodecBytes() {
        return new byte[]{2, 4, 5};
    }

    @Override
    public byte[] getStorageCodes() {
        return new byte[]{0, 1, 2};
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
    public boolean isPlaybackSupported() {
        return true;
    }

    @Override
    public byte[] getChannelCodes() {
        return new byte[]{0};
    }

    @Override
    public boolean isTimelapseSupported() {
        return true;
    }

    @Override
    public boolean isScheduleSupported() {
        return true;
    }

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
    public boolean isZoomSupported() {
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

    @Override
    public boolean hasExtendedSupport() {
        // DeviceModel ORs this with its own frame-type test, so true here settles the combined
        // answer on its own.
        return true;
    }
}
