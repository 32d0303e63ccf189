/*
 * Profile for OV788 and RVDP-OAS devices: MP4 files, frames 0, 1 and 3, two storage codes, and
 * encryption, heartbeat, storageless, PTZ, recording, mirror and event on. Through DeviceModel,
 * heartbeat makes useThumbnail true, encryption makes isBdPlaybackUnsupported true, and
 * storageless makes lacksStorageless false.
 */
package app.camera.model;

public class OvProfile extends BaseProfile {
    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 1, 3};
    }

    @Override
    public byte[] getStreamCodes() {
        return new byte[]{0, 1, 2, 3, 4};
    }

    @Override
    public byte[] getCodecBytes() {
        return new byte[]{2, 4, 5};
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
        return new byte[]{0};
    }

    @Override
    public boolean isTimelapseSupported() {
        // Set to false explicitly, unlike BaseProfile2 and Mp4Profile.
        return false;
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
    public boolean isHeartbeat() {
        return true;
    }

    @Override
    public boolean isStorageless() {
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
