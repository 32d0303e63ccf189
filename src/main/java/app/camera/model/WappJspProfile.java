/*
 * Capability profile; WappJsrProfile shares its parent but overrides the fps steps instead.
 */
package app.camera.model;

public class WappJspProfile extends BasicProfileVariant {
	/**
	 * Two-way is the only value that differs from BasicProfileVariant.
	 */
	@Override public boolean isTwoWay() {
		return true;
	}
}
