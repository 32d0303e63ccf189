/*
 * Capability profile that keeps every WappLseProfile flag and frame type but drops both code
 * lists.
 */
package app.camera.model;

public class WappLseaProfile extends WappLseProfile {
	/**
	 * Both lists return null, so callers must check for null before reading them.
	 */
	@Override public byte[] getStreamCodes() {
		return null;
	}	
	@Override public byte[] getQualityCodes() {
		return null;
	}
}
