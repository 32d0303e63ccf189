/*
 * Settings for models matched by two name prefixes or an exact list; every getter returns the same
 * value in either quality mode.
 */
package device.profile;

import java.util.Arrays;
import java.util.List;

public class GalaxyS5Profile extends DeviceProfile {
	
	private static List<String> knownS5Models = Arrays.asList(
	
		"SC-04F", "SCL23",
		"SAMSUNG-SM-G900AZ",
		"SAMSUNG-SM-G900A",
		"SM-S903VL"
		
	);
	
	
	protected static boolean matches(String deviceName) {
		// "SM-G900F" passes by prefix, while "SAMSUNG-SM-G900A" lacks the prefix and passes only
		// through the exact list.
		return deviceName.startsWith("SM-G900") || deviceName.startsWith("SM-G906") || knownS5Models.contains(deviceName);
	}


	@Override
	public float getWidthFactor() {
		return (highQuality ? 3.0f : 3.0f);
	}

	@Override
	public float getRatio() {
		return (highQuality ? 1.0f : 1.0f);
	}

	@Override
	public int getMaxDepth() {
		return (highQuality ? 1 : 1);
	}

	@Override
	public float getScaleFactor() {
		return (highQuality ? 2.25f : 2.25f);
	}

	@Override
	public float[] getPresetValues() {
		// High presets, although the other values equal the low-quality set of the other profiles.
		return DeviceProfile.presetsHigh;
	}

	@Override
	public int getFrameCount() {
		return (highQuality ? 3 : 3);
	}
	
}
