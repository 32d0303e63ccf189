/*
 * Same as ExtendedMp4Profile, except that frame type 1 is also listed.
 */
package app.camera.model;

public class ExtendedMp4ProfileVariant extends ExtendedMp4Profile {

    @Override
    public byte[] getFrameTypes() {
        return new byte[]{0, 1, 3};
    }
}
