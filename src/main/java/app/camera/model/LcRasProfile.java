/*
 * Profile shared by the LC-RAS, RCS, RDS and RES codes: Mp4Profile with frames 0 and 1, six
 * resolution steps, frame rates 15, 30 and 60, and motion detect, talkback, cloud and snapshot on.
 */
package app.camera.model;

public class LcRasProfile extends Mp4Profile {
    @Override
    public byte[] getFrameTypes() {
        // Without code 3, DeviceModel's hasSpecialCode is false for these models.
        return new byte[]{0, 1};
    }

    @Override
    public int[] getResolutionSteps() {
        return new int[]{0, 1, 2, 3, 4, 5};
    }

    @Override
    public int[] getEncodingSteps() {
        return new int[]{0, 2};
    }

    @Override
    public int[] getFramerateSteps() {
        return new int[]{15, 30, 60};
    }

    @Override
    public boolean isMotionDetectSupported() {
        return true;
    }

    @Override
    public boolean isPlaybackSupported() {
        return true;
    }

    @Override
    public byte[] getQualityCodes() {
        // Null instead of Mp4Profile's {0, 1, 2, 3}, so callers must handle a missing list.
        return null;
    }

    @Override
    public boolean isZoomSupported() {
        return true;
    }

    @Override
    public boolean isTalkback() {
        return true;
    }

    @Override
    public boolean isCloudSupported() {
        return true;
    }

    @Override
    public boolean isSnapshotTriggered() {
        return true;
    }
}
