package app.camera.model;

/**
 * Hdnvr4Profile and Hdnvr9Profile inherit both flags set here.
 */
public class ProfileF2 extends ProfileG2 {
	@Override public boolean isPanoramic() {
		return true;
	}
	@Override public boolean isScheduleSupported() {
		return true;
	}
}
