package app.camera.model;

public class ProfileD1 extends ProfileE1 {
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
