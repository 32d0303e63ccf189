/*
 * Settings for models starting with "SM-G920" or listed exactly; its values match GalaxyS9Profile
 * and SamsungBrandProfile.
 */
package device.profile;

import java.util.Arrays;
import java.util.List;

public class GalaxyS6Profile extends DeviceProfile {
	
	private static List<String> knownS6Models = Arrays.asList(
	
		"SAMSUNG-SM-G920AZ",
		"SAMSUNG-SM-G920A",
		"SM-S906L",
		"SM-S907VL"
		
	);
	
	
	protected static boolean matches(String deviceName) {
		// The exact list covers names such as "SM-S906L" that do not begin with the prefix.
		return deviceName.startsWith("SM-G920") || knownS6Models.contains(deviceName);
	}


	@Override
	public float getWidthFactor() {
		// High quality gives 3.5, 2.5, 7 and 2.5 for width, ratio, depth and scale; low quality
		// gives 3.0, 1.0, 1 and 2.25.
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
