/*
 * Mp4Profile subclass that overrides the frame types and the resolution, fps and frame rate step
 * lists. It turns on the PTZ, dual stream, zoom, cloud, multi-channel and extended support flags.
 */
package app.camera.model;

public class HighRateProfile extends Mp4Profile {

    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 3};
    }

    @Override
    public int[] getResolutionSteps() {
        return new int[]{0, 1, 2, 3, 4, 5};
    }

    @Override
    public int[] getFpsSteps() {
        return new int[]{16, 17, 22, 55};
    }

    @Override
    public int[] getFramerateSteps() {
        return new int[]{15, 30, 60};
    }

    @Override
    public boolean isPtzSupported() {
        return true;
    }

    @Override
    public boolean isDualStream() {
        return true;
    }

    @Override
    public boolean isZoomSupported() {
        return true;
    }

    @Override
    public boolean isCloudSupported() {
        return true;
    }

    @Override
    public boolean isMultiChannel() {
        return true;
    }

    @Override
    public boolean hasExtendedSupport() {
        return true;
    }
}
