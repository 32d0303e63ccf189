/*
 * Profile for WAPP-RS: Mp4Profile with frames 0 and 3, plus PTZ, zoom and extended support.
 */
package app.camera.model;

public class WappRsProfile extends Mp4Profile {
    @Override
    public byte[] getFrameTypes() {
        // Code 3 at index 1 makes DeviceModel's getCodeIndex3 return 1.
        return new byte[]{0, 3};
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
    public boolean hasExtendedSupport() {
        return true;
    }
}
