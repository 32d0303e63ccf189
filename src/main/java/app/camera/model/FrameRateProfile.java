/*
 * Mp4Profile subclass with its own frame type list and its own resolution, encoding and frame rate
 * step lists. It turns on the motion detect, zoom, talkback and snapshot flags.
 */
package app.camera.model;

public class FrameRateProfile extends Mp4Profile {

    @Override
    public byte[] getFrameTypes() {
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
    public byte[] getQualityCodes() {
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
    public boolean isSnapshotTriggered() {
        return true;
    }
}
