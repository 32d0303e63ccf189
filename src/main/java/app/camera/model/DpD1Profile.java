/*
 * Single-override subclass of RvdpRcscProfile that answers no to dual stream.
 */
package app.camera.model;

public class DpD1Profile extends RvdpRcscProfile {
	/**
	 * Forced false here. Every other value comes from RvdpRcscProfile.
	 */
	@Override public boolean isDualStream() {
		return false;
	}
	
}
