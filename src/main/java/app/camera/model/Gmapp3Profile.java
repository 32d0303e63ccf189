/*
 * Inherits Gmapp2Profile's true snapshot answer and replaces only the frame types, with {0, 3}.
 */
package app.camera.model;

public class Gmapp3Profile extends Gmapp2Profile {
    /**
     * Drops code 1 from the {0, 1, 3} frame types inherited from ProfileL.
     */
    @Override
    public byte[] getFrameTypes() {
        return new byte[] { 0, 3 };
    }
}
