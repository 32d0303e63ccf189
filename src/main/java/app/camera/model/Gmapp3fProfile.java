/*
 * Answers frame type lookups with {0, 1}, a new array on each call.
 */
package app.camera.model;

public class Gmapp3fProfile extends Gmapp3dProfile {
    /**
     * ProfileO0 leaves the frame types empty. This sets them to {0, 1}.
     */
    @Override
    public byte[] getFrameTypes() {
        return new byte[] { 0, 1 };
    }
}
