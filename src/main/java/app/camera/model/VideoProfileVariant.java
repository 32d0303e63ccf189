/*
 * LcRdmProfile with isTwoWay turned off and isStereoAudio turned on.
 */
package app.camera.model;

public class VideoProfileVariant extends LcRdmProfile  {

    @Override
    public boolean isTwoWay() {
        return false;
    }

    @Override
    public boolean isStereoAudio() {
        return true;
    }
}
