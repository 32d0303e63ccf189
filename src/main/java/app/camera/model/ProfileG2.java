package app.camera.model;

public class ProfileG2 extends BaseProfile {
	
	/**
	 * Four channel codes. Hdnvr9Profile replaces them further down the chain.
	 */
	@Override public byte[] getChannelCodes() {
		return new byte[] { 0, 1, 2, 3 };
	}
	
	@Override public boolean isTimelapseSupported() {
		return true;
	}

}
