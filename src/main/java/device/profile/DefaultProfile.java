/*
 * Fallback settings used when no model or brand check matches; it uses the low preset array.
 */
package device.profile;

public class DefaultProfile extends DeviceProfile {

	@Override
	public float getWidthFactor() {
		return (highQuality ? 4.25f : 3.0f);
	}

	@Override
	public float getRatio() {
		return (highQuality ? 3.25f : 1.0f);
	}

	@Override
	public int getMaxDepth() {
		return (highQuality ? 7 : 1);
	}

	@Override
	public float getScaleFactor() {
		return (highQuality ? 3.25f : 2.25f);
	}

	@Override
	public float[] getPresetValues() {
		return DeviceProfile.presetsLow;
	}

	@Override
	public int getFrameCount() {
		// Both branches give 3, so the quality flag has no effect on frame count.
		return (highQuality ? 3 : 3);
	}
	
}
