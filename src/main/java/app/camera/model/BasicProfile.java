/*
 * Capability profile on top of Mp4Profile. It fixes the frame type list to {0, 3} and switches on
 * the PTZ, dual stream, zoom, multi-channel, extended support and snapshot flags. Every other
 * answer is inherited.
 */
package app.camera.model;

public class BasicProfile extends Mp4Profile {

    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 3};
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
    public boolean isMultiChannel() {
        return true;
    }

    @Override
    public boolean hasExtendedSupport() {
        return true;
    }

    @Override
    public boolean isSnapshotTriggered() {
        return true;
    }
}
