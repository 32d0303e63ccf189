/*
 * Capability profile identical to RvdpRasProfile except that it also lists bitrate steps.
 */
package app.camera.model;

public class RvdpRasrProfile extends RvdpRasProfile {
	/**
	 * Eight bitrate steps, 1 to 8. RvdpRaProfile inherits them unchanged.
	 */
	@Override public int[] getBitrateSteps() {
		return new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
	}
}
