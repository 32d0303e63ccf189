package app.camera.model;

public class ProfileK2 extends ProfileJ2 {
    /**
     * ProfileO0 leaves the frame types empty. This sets them to {0, 1}.
     */
    @Override
    public byte[] getFrameTypes() {
        return new byte[] { 0, 1 };
    }
}
