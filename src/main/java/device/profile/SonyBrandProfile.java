/*
 * Brand-level settings, tried after SamsungBrandProfile; high quality raises every value above the
 * low-quality set of 3.0, 1.0, 1 and 2.25.
 */
package device.profile;

public class SonyBrandProfile extends DeviceProfile {

    protected static boolean matches(String value) {
        return value.equalsIgnoreCase("sony");
    }

	@Override
	public float getWidthFactor() {
		return (highQuality ? 4.0f : 3.0f);
	}

	@Override
	public float getRatio() {
		return (highQuality ? 3.0f : 1.0f);
	}

	@Override
	public int getMaxDepth() {
		return (highQuality ? 7 : 1);
	}

	@Override
	public float getScaleFactor() {
		return (highQuality ? 3.0f : 2.25f);
	}

	@Override
	public float[] getPresetValues() {
		// Uses the low preset array in both quality modes, like DefaultProfile.
		return DeviceProfile.presetsLow;
	}

	@Override
	public int getFrameCount() {
		return (highQuality ? 3 : 3);
	}
	
}
