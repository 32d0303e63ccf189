/*
 * Brand-level settings used when Build.BRAND matches but no Galaxy model check did.
 */
package device.profile;

public class SamsungBrandProfile extends DeviceProfile {


    protected static boolean matches(String value) {
        // The comparison is exact but ignores case, so a brand string with extra words does not
        // match.
        return value.equalsIgnoreCase("samsung");
    }

	@Override
	public float getWidthFactor() {
		return (highQuality ? 3.5f : 3.0f);
	}

	@Override
	public float getRatio() {
		return (highQuality ? 2.5f : 1.0f);
	}

	@Override
	public int getMaxDepth() {
		return (highQuality ? 7 : 1);
	}

	@Override
	public float getScaleFactor() {
		return (highQuality ? 2.5f : 2.25f);
	}

	@Override
	public float[] getPresetValues() {
		return DeviceProfile.presetsHigh;
	}

	@Override
	public int getFrameCount() {
		return (highQuality ? 3 : 3);
	}

}
