/*
 * Capability profile that inherits encryption, frame types and storage codes from RvdpRasProfile.
 */
package app.camera.model;

public class RvdpRasuProfile extends RvdpRasProfile {
	/**
	 * The same two steps as GmappProfile. Otherwise identical to RvdpRasProfile.
	 */
	@Override public int[] getFpsSteps() {
		return new int[] { 40, 21 };
	}
}
