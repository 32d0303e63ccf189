/*
 * Capability profile over BasicProfile listing six resolution steps, seven fps steps and three
 * framerate steps. WappQsrProfile adds audio on top.
 */
package app.camera.model;

public class WappQsProfile extends BasicProfile {

    @Override
    public int[] getResolutionSteps() {
        return new int[]{0, 1, 2, 3, 4, 5};
    }

    @Override
    public int[] getFpsSteps() {
        return new int[]{16, 17, 22, 56, 21, 55, 27};
    }

    @Override
    public int[] getFramerateSteps() {
        return new int[]{15, 30, 60};
    }
}
