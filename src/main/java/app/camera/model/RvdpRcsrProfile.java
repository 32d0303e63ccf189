/*
 * Capability profile that adds encryption and one fps step to RvdpRcsProfile, which supplies
 * storage codes, frame types and events.
 */
package app.camera.model;

/**
 * RvdpOcsroProfile extends this class and replaces these fps steps with null.
 */
public class RvdpRcsrProfile extends RvdpRcsProfile {
	@Override public boolean isEncrypted() {
		return true;
	}
	@Override public int[] getFpsSteps() {
		return new int[] { 40 };
	}
}
