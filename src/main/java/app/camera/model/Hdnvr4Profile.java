/*
 * Over ProfileF2, narrows the codec bytes to {2, 4, 5} and turns night mode and basic mode on.
 */
package app.camera.model;

public class Hdnvr4Profile extends ProfileF2 {

	/**
	 * Drops code 6 from the four default codes.
	 */
	@Override public byte[] getCodecBytes() {
		return new byte[] { 2, 4, 5 };
	}

	@Override public boolean isNightMode() {
		return true;
	}

	@Override public boolean isBasicMode() {
		return true;
	}
}
