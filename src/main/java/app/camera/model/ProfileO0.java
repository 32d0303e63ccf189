/*
 * Switches on a group of capability flags over the BaseProfile defaults and gives fixed code
 * lists: one channel code, five stream codes, four quality codes and three storage codes.
 */
package app.camera.model;

/**
 * Parent of Gmapp3dProfile, ProfileL and GmptProfile. A change here reaches all of them and their
 * subclasses.
 */
public class ProfileO0 extends BaseProfile {
	
	@Override public boolean isOsdEnabled() {
		return true;
	}
	
	@Override public boolean isCloudSupported() {
		return true;
	}

	@Override public byte[] getChannelCodes() {
		return new byte [] { 0 };
	}

	@Override public byte[] getStreamCodes() {
        return new byte[] { 0, 1, 2, 3, 4 };
	}

	@Override public byte[] getQualityCodes() {
        return new byte[] { 0, 1, 2, 3 };
	};
	
	@Override public boolean isBasicMode() {
		return true;
	}
	
	@Override public boolean isStorageless() {
		return true;
	}
	
	/**
	 * Same value as the inherited default, but declared here so this branch keeps .avi even if the
	 * BaseProfile default is changed.
	 */
	@Override public String getFileExtension() {
		return ".avi";
	}
	
	@Override public boolean isNightMode() {
		return true;
	}
	
	@Override public byte[] getStorageCodes() {
		return new byte[] { 0, 1, 2 };
	} 
	
	@Override public boolean isPanoramic() {
		return true;
	}
	
	@Override public boolean isScheduleSupported() {
		return true;
	}
	
	@Override public boolean isTimelapseSupported() {
		return true;
	}
}
