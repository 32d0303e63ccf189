/*
 * Builds on Mp4Profile2 and keeps its stream, quality, storage, codec and channel codes and its
 * .mp4 extension. It adds frame types {0, 3} and turns on the PTZ, recording, zoom, alarm, mirror,
 * cloud, extended support and upgrade flags.
 */
package app.camera.model;

public class ExtendedMp4Profile extends Mp4Profile2 {

    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 3};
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
    public boolean isZoomSupported() {
        return true;
    }

    @Override
    public boolean isAlarmEnabled() {
        return true;
    }

    @Override
    public boolean isMirrorSupported() {
        return true;
    }

    @Override
    public boolean isCloudSupported() {
        return true;
    }

    @Override
    public boolean hasExtendedSupport() {
        return true;
    }

    @Override
    public boolean isUpgradable() {
        return true;
    }
}
