/*
 * Common base for the MP4 profile family. It overrides BaseProfile's code lists for streams,
 * quality, storage, codecs and channels, sets the file extension, and switches on the timelapse,
 * schedule, basic mode, night, panoramic, storageless, rotation, event, OSD and snapshot flags.
 * ExtendedMp4Profile and Mp4ProfileVariant inherit all of this and add their own frame types and
 * flags.
 */
package app.camera.model;

public class Mp4Profile2 extends BaseProfile{

    @Override
    public byte[] getStreamCodes() {
        return new byte[]{0, 1, 2, 3, 4};
    }

    @Override
    public byte[] getQualityCodes() {
        return new byte[]{0, 1, 2, 3};
    }

    @Override
    public byte[] getStorageCodes() {
        return new byte[]{0, 1, 2};
    }

    @Override
    public byte[] getCodecBytes() {
        return new byte[]{2, 4, 5};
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
    public boolean isStorageless() {
        return true;
    }

    @Override
    public boolean isRotationSupported() {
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
    public boolean isSnapshotTriggered() {
        return true;
    }
}
