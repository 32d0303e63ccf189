/*
 * Capability profile; WappJspProfile shares the same parent but changes two-way instead.
 */
package app.camera.model;

public class WappJsrProfile extends BasicProfileVariant {
	/**
	 * Three fps steps. Every other value comes from BasicProfileVariant.
	 */
	@Override public int[] getFpsSteps() {
		return new int[] {
			16, 17, 22
		};
	}
}
