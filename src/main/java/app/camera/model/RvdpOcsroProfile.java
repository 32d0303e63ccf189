/*
 * Capability profile that inherits everything from RvdpRcsrProfile, encryption included, except
 * its fps steps.
 */
package app.camera.model;

public class RvdpOcsroProfile extends RvdpRcsrProfile {
	/**
	 * Replaces the {40} from RvdpRcsrProfile with null, so callers must handle null.
	 */
	@Override public int[] getFpsSteps() {
		return null;
	}
}
