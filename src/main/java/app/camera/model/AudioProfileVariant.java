/*
 * Takes every capability from LcRcmProfile but reports isTwoWay and isBasicMode as false and
 * isStereoAudio as true.
 */
package app.camera.model;

public class AudioProfileVariant extends LcRcmProfile {

    @Override
    public boolean isTwoWay() {
        return false;
    }

    @Override
    public boolean isBasicMode() {
        return false;
    }

    @Override
    public boolean isStereoAudio() {
        return true;
    }
}
