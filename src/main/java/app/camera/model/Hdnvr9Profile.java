/*
 * Keeps every Hdnvr4Profile answer and only widens the channel codes to nine entries.
 */
package app.camera.model;

public class Hdnvr9Profile extends Hdnvr4Profile {

	/**
	 * Nine channel codes, 0 to 8, replacing the four inherited from ProfileG2.
	 */
	@Override public byte[] getChannelCodes() {
		return new byte [] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	}
}
