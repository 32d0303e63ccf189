/*
 * Settings for models starting with "SM-G960" or named "SM-S960F"; forCurrentDevice tests this
 * class first.
 */
package device.profile;

import java.util.Arrays;
import java.util.List;

public class GalaxyS9Profile extends DeviceProfile {
	
	private static List<String> knownS9Models = Arrays.asList("SM-S960F");

	protected static boolean matches(String value) {
		// The test is case-sensitive: "SM-G960F" matches but "sm-g960f" does not.
		return value.startsWith("SM-G960") || knownS9Models.contains(value); 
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
		// High presets, like GalaxyS5Profile and GalaxyS6Profile; every value equals
		// GalaxyS6Profile.
		return DeviceProfile.presetsHigh;
	}

	@Override
	public int getFrameCount() {
		return (highQuality ? 3 : 3);
	}

	
}
