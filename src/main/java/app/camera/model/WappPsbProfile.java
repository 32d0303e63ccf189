/*
 * Capability profile that keeps the flags and frame types of WappPsProfile and adds step lists.
 * Its resolution and framerate lists equal those of WappRcsProfile.
 */
package app.camera.model;

public class WappPsbProfile extends WappPsProfile {
	
	/**
	 * A single fps step. Every value not set here comes from WappPsProfile.
	 */
	@Override public int[] getFpsSteps() {
		return new int[] { 17 };
	}
	
	@Override public int[] getResolutionSteps() {
		return new int[] { 0, 1, 2, 3, 4, 5 };
	}
	
	@Override public int[] getFramerateSteps() {
		return new int[] { 15, 30, 60 };
	}
}
