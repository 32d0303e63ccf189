/*
 * Extends BaseProfile directly rather than Mp4Profile2. It sets frame types {0, 1, 2}, codec bytes
 * {2, 4} and a single channel code, and turns on timelapse, schedule, basic mode, night, panoramic
 * and OSD. Stream, quality and storage codes and the file extension are left to BaseProfile.
 */
package app.camera.model;

public class ShortVideoProfile extends BaseProfile {

    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 1, 2};
    }

    @Override
    public byte[] getCodecBytes() {
        return new byte[]{2, 4};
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
    public boolean isOsdEnabled() {
        return true;
    }
}
