package app.camera.model;

public class ProfileI2 extends ProfileH2 {
    /**
     * Drops code 1 from the {0, 1, 3} frame types inherited from ProfileL.
     */
    @Override
    public byte[] getFrameTypes() {
        return new byte[] { 0, 3 };
    }
}
