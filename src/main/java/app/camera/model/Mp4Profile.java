/*
 * Base for the MP4-recording profiles: extends BaseProfile with fixed stream, quality, codec,
 * storage and channel lists, the ".mp4" extension, and timelapse, schedule, basic, night,
 * panoramic, cloud, event and OSD on. Frame types are left to BaseProfile; LcRasProfile and
 * WappRsProfile override them.
 */
package app.camera.model;

public class Mp4Profile extends BaseProfile {
    @Override
    public byte[] getStreamCodes() {
        return new byte[]{0, 1, 2, 3, 4};
    }

    @Override
    public byte[] getQualityCodes() {
        return new byte[]{0, 1, 2, 3};
    }

    @Override
    public byte[] getCodecBytes() {
        // DeviceModel's indexOfByte and byteAt search this list, so 4 maps to index 1.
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
    public boolean isCloudSupported() {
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
