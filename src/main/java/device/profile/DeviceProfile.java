/*
 * Chooses tuning settings for the running Android device and holds what subclasses share: two
 * preset arrays and the quality flag each getter branches on. forCurrentDevice returns the first
 * profile whose matches check accepts the Build values.
 */
package device.profile;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public abstract class DeviceProfile implements ProfileSettings {

    /**
     * Shared static arrays are returned as they are by getPresetValues, so changing an element
     * changes it for every profile using that array.
     */
    static float[] presetsLow = new float[] {2.0f, 3.5f, 5f};
    static float[] presetsHigh = new float[] {5.0f, 6.5f, 8f};
	
	/**
	 * Starts true, so each getter takes its high-quality branch unless a subclass assigns this.
	 */
	protected boolean highQuality = true;
	
	protected DeviceProfile() {
	}

	private static String capitalizeWords(String value) {
		if (TextUtils.isEmpty(value))
			return value;
		
		char[] charArray = value.toCharArray(); 
	    boolean foundSpace = true;
	    StringBuilder result = new StringBuilder();

	    // Only the first letter after whitespace is uppercased, and digits leave the flag set, so
	    // "2nd gen" becomes "2Nd Gen".
	    for(char ch : charArray) {
	        if (foundSpace && Character.isLetter(ch)) {
	            ch = Character.toUpperCase(ch);
	            foundSpace = false;
	        }
	        else if (Character.isWhitespace(ch)) {
	            foundSpace = true;
	        }
	        result.append(ch); 
	    }
	    return result.toString();
	}

    public static DeviceProfile forCurrentDevice() {
    	
    	String deviceName = getDeviceName(); 
    	String brandName = getBrand();
    	
    	Log.v("JSW", "Device Name = " + deviceName);
    	Log.v("JSW", "Brand Name = " + brandName);
    	
		// Model checks run before brand checks, so a recognised model wins over its brand profile.
		if (GalaxyS9Profile.matches(deviceName)) {
			Log.i("JSW", "I'm Samsung Galaxy S9");
			return new GalaxyS9Profile();
		} else if (GalaxyS6Profile.matches(deviceName)) {
			Log.i("JSW", "I'm Samsung Galaxy S6");
			return new GalaxyS6Profile();
		} else if (GalaxyS5Profile.matches(deviceName)) {
			Log.i("JSW", "I'm Samsung Galaxy S5");
			return new GalaxyS5Profile();
		} else if (SamsungBrandProfile.matches(brandName)) {
			Log.i("JSW", "I'm Samsung brand");
			return new SamsungBrandProfile();
		} else if (SonyBrandProfile.matches(brandName)) {
			Log.i("JSW", "I'm Sony brand");
			return new SonyBrandProfile();
		}

		Log.i("JSW", "I'm other brand");
		return new DefaultProfile();
	}

    private static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceName() {
       String manufacturer = Build.MANUFACTURER;
       String model = Build.MODEL;
       // For MANUFACTURER "Maker" and MODEL "Maker mini pro" this returns "Mini Pro"; the prefix
       // test is case-sensitive.
       if (model.startsWith(manufacturer)) {
          return capitalizeWords(model.substring(manufacturer.length()).trim());
       }
       return model;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

	public abstract float[] getPresetValues();

}
