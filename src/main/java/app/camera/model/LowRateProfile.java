/*
 * Mp4Profile subclass that lists frame types {0, 1, 3} and enables PTZ, zoom, cloud and extended
 * support. Everything else comes from Mp4Profile.
 */
package app.camera.model;

public class LowRateProfile extends Mp4Profile {

    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 1, 3};
    }

    @Override
    public boolean isPtzSupported() {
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
    public boolean hasExtendedSupport() {
        return true;
    }
}
