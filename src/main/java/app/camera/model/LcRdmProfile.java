/*
 * BaseProfile2 with motion detect and two-way on, chosen for LC-RDM.
 */
package app.camera.model;

public class LcRdmProfile extends BaseProfile2 {
    @Override
    public boolean isMotionDetectSupported() {
        return true;
    }

    @Override
    public boolean isTwoWay() {
        return true;
    }
}
