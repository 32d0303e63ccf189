/*
 * Mp4Profile2 with frame types {0, 3} and the recording, zoom, alarm and upgrade flags on. Unlike
 * ExtendedMp4Profile, it does not override PTZ, mirror, cloud or extended support.
 */
package app.camera.model;

public class Mp4ProfileVariant extends Mp4Profile2 {

    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 3};
    }

    @Override
    public boolean isRecordingSupported() {
        return true;
    }

    @Override
    public boolean isZoomSupported() {
        return true;
    }

    @Override
    public boolean isAlarmEnabled() {
        return true;
    }

    @Override
    public boolean isUpgradable() {
        return true;
    }
}
