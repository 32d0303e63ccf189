/*
 * BaseProfile2 with two-way on and basic mode off, chosen for LC-RCM.
 */
package app.camera.model;

public class LcRcmProfile extends BaseProfile2 {
    @Override
    public boolean isTwoWay() {
        return true;
    }

    @Override
    public boolean isBasicMode() {
        return false;
    }
}
