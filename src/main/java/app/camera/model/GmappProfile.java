/*
 * Gives BaseProfile a fixed set of answers: one channel, five stream codes, two fps steps, four
 * codec bytes, four quality codes, three storage codes, an .mp4 extension and several true flags.
 */
package app.camera.model;

/**
 * Repeats many ProfileO0 values but extends BaseProfile, so edits to ProfileO0 never reach this
 * class.
 */
public class GmappProfile extends BaseProfile {
	
	@Override public boolean isOsdEnabled() {
		return true;
	}
	
	@Override public boolean hasExtendedSupport() {
		return true;
	}

	@Override public boolean isZoomSupported() {
		return true;
	}

	@Override public byte[] getChannelCodes() {
		return new byte [] { 0 };
	}

	@Override public byte[] getStreamCodes() {
        return new byte[] { 0, 1, 2, 3, 4 };
	}
	
	@Override public int[] getFpsSteps() {	
        // Kept in written order, 40 then 21, not ascending, so a lookup by position sees 40 at
        // index 0.
        return new int[] { 40, 21 };
	}

	@Override public byte[] getCodecBytes() {
        return new byte[] { 2, 4, 5, 6 };
	}

	@Override public byte[] getQualityCodes() {
        return new byte[] { 0, 1, 2, 3 };
	};
	
	@Override public boolean isUpgradable() {
		return true;
	}
	
	@Override public boolean isScheduleSupported() {
		return true;
	}
	
	@Override public boolean isStorageless() {
		return true;
	}
	
	/**
	 * Overrides the .avi default from BaseProfile.
	 */
	@Override public String getFileExtension() {
		return ".mp4";
	}
	
	@Override public boolean isNightMode() {
		return true;
	}
	
	@Override public byte[] getStorageCodes() {
		// Three storage codes, one more than DwsProfile's {0, 1}.
		return new byte[] { 0, 1, 2 };
	}
	
	@Override public boolean isTimelapseSupported() {
		return true;
	}
}
