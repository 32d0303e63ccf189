/*
 * Capability profile with the same single fps step as RvdpRcsrProfile, but it leaves encryption as
 * inherited and drops quality codes.
 */
package app.camera.model;

public class RvdpRcscProfile extends RvdpRcsProfile {
	/**
	 * Returns null, not an empty array, so callers must check for null. DpD1Profile inherits this.
	 */
	@Override public byte[] getQualityCodes() {
		return null;
	};
	@Override public int[] getFpsSteps() {
		return new int[] { 40 };
	}
}
