/*
 * Turns raw device setting codes and numbers into display labels from string resources, and adds a
 * brightness level mapping and a cloud support check. One shared instance serves every caller.
 * Every method reads the static context last passed to getInstance, so labels follow that
 * context's resources and locale. Most list methods return an array parallel to the input, with
 * one label per code, and null for null input. Depending on the method, a code it does not
 * recognise gives null, an empty string, a default or the previous label.
 */
package com.velvalia.app02hd;

import android.content.Context;

import com.atomslabs.camsees.gcm.R;

public class SettingOptionLabels {
	private static SettingOptionLabels instance = null;	
	private static Context context;

	/**
	 * The context is replaced on every call, even when the instance already exists, so all holders
	 * of the instance use the most recent caller's context.
	 */
	synchronized public static SettingOptionLabels getInstance(Context context) {
		SettingOptionLabels.context = context;
		if (instance == null) {
			instance = new SettingOptionLabels();
		}

		return instance;
	}

	String[] getSirenDurationLabels(int[] values)
	{
		// Null or empty input yields null rather than an empty array; for example {30, 60} become
		// "30 " and "60 " followed by the unit string.
		if ( values == null || values.length == 0 )
			return null;
		
		String[] labels = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			labels[i] = values[i] + " " + context.getString(R.string.txtSirenDuringUnit);
		}		
		
		return labels;
	}
	
	String[] getSirenVolumeLabels(int[] values)
	{
		if ( values == null || values.length == 0 )
			return null;
		
		String[] volumeLabels = context.getResources().getStringArray(R.array.siren_volume);
		String[] labels = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			// Each value is used as an index into the siren_volume array, so a value of 2 picks
			// its third entry, and a negative or too-large value throws
			// ArrayIndexOutOfBoundsException.
			labels[i] = volumeLabels[values[i]];
		}		
		return labels;
	}
	
	String[] formatSirenDurationStrings(String[] durations)
	{
		if ( durations == null || durations.length == 0 )
			return null;
		
		String[] labels = new String[durations.length];

		for (int i = 0; i < durations.length; i++) {
			// Only the exact string "0" maps to the mute label; "00" or " 0" get the unit suffix,
			// and a null element throws NullPointerException.
			if ( durations[i].equals("0") )
			{
				labels[i] = context.getString(R.string.mute);
			}
			else
			{
				labels[i] = durations[i] + " " + context.getString(R.string.txtSirenDuringUnit);
			}
		}		
		
		return labels;
	}

	String[] getDoorChimeLabels(byte[] types) {
		if (types == null || types.length == 0)
			return null;

		String[] labels = new String[types.length];

		int i = 0;
		for (byte type : types) {
			// Starting from the off label means any type other than 1 or 2 is shown as off.
			int id = R.string.ext_door_chime_type_off;

			switch (type) {
			case 0:
				id = R.string.ext_door_chime_type_off;
				break;
			case 1:
				id = R.string.ext_door_chime_type_traditional;
				break;
			case 2:
				id = R.string.ext_door_chime_type_digital;
				break;
			}

			labels[i++] = context.getString(id);
		}

		return labels;
	}
	
    private boolean isTraditionalNamingModel(String model)
    {
    	// The resource flag applies traditional naming to every model; otherwise the model must
    	// start with one of the listed prefixes.
    	if ( context.getResources().getBoolean(R.bool.setting_advanced_video_quality_traditional_naming))
    		return true;
    	
    	String[] traditionalNamingModels = context.getResources().getStringArray(R.array.video_quality_traditional_naming_model_list);
   		for (String traditionalNamingModel : traditionalNamingModels)
   		{
   			if ( model.startsWith(traditionalNamingModel))
   				return true;
   		}
   		
   		return false;
    }

	CharSequence getCloudStorageName(int option)
	{
		// Options 1 to 5 pick a storage provider name; 0 and any other value fall back to the
		// txtCloudNull label.
		CharSequence res = context.getResources().getString(R.string.txtCloudNull);
		switch(option)
		{
			case 1:
				res = context.getResources().getString(R.string.txtCloudGoogle);
				break;
			case 2:
				res = context.getResources().getString(R.string.txtCloudDropbox);
				break;
			case 3:
				res = context.getResources().getString(R.string.txtCloudiCLoud);
				break;
			case 4:
				res = context.getResources().getString(R.string.txtCloudOneDrive);
				break;				
			case 5:
				res = context.getResources().getString(R.string.txtCloudBaiduCloud);
				break;
		}
		return res;
		
	}
	
	String[] getVideoQualityLabels(byte[] videoQualities, String model) {
		if (videoQualities == null)
			return null;

		String[] labels = new String[videoQualities.length];		
		int i = 0;
		// label is shared across the loops, so an unknown code repeats the previous element's
		// label, or gives "" when it comes first.
		String label = "";
		
		// Four codes, or any model starting with "GM" whatever the length, get the descriptive
		// names; for example {2, 4, 5, 6} gives better streaming, better image, HD normal and HD
		// better.
		if ( videoQualities.length == 4 || (model != null && model.startsWith("GM")) )
		{
			for (byte videoQuality : videoQualities) {		
				switch (videoQuality) {
				case 2: // VIDEO_QUALITY_VGA
					label = context.getString(R.string.video_quality_better_streaming);
					break;
				case 4: // VIDEO_QUALITY_720P
					label = context.getString(R.string.video_quality_better_image);
					break;
				case 5: // VIDEO_QUALITY_1080P
					label = context.getString(R.string.video_quality_hd_normal);
					break;
				case 6: // VIDEO_QUALITY_1080P_FULL
					label = context.getString(R.string.video_quality_hd_better);
					break;
				}
			
				labels[i++] = label;	
			}
		}
		else if ( videoQualities.length == 3 )
		{		
			// With three codes, 5 and 6 share one label; a null model skips the naming check and
			// gets the resolution names.
			if ( model != null && isTraditionalNamingModel(model))
			{
				for (byte videoQuality : videoQualities) {		
					switch (videoQuality) {
					case 2: // VIDEO_QUALITY_VGA
						label = context.getString(R.string.video_quality_better_streaming);
						break;
					case 4: // VIDEO_QUALITY_720P
						label = context.getString(R.string.video_quality_better_image);
						break;
					case 5: // VIDEO_QUALITY_1080P
					case 6: // VIDEO_QUALITY_1080P_FULL
						label = context.getString(R.string.video_quality_hd_video);
						break;
					}
				
					labels[i++] = label;			
				}
			}
			else
			{
				for (byte videoQuality : videoQualities) {		
					switch (videoQuality) {
					case 2: // VIDEO_QUALITY_VGA
						label = context.getString(R.string.video_quality_vga);
						break;
					case 4: // VIDEO_QUALITY_720P
						label = context.getString(R.string.video_quality_720p);
						break;
					case 5: // VIDEO_QUALITY_1080P
					case 6: // VIDEO_QUALITY_1080P_FULL
						label = context.getString(R.string.video_quality_1080p);
						break;
					}
				
					labels[i++] = label;	
				}
			}
		}	
		else if (videoQualities.length == 2 )
		{
			// Two-code lists name only 2 and 4.
			for (byte videoQuality : videoQualities) {		
				switch (videoQuality) {
				case 2: // VIDEO_QUALITY_VGA
					label = context.getString(R.string.video_quality_better_streaming);
					break;
				case 4: // VIDEO_QUALITY_720P
					label = context.getString(R.string.video_quality_better_image);
					break;
				}
			
				labels[i++] = label;			
			}
		}

		// Lengths other than 2, 3 or 4 for a model not starting with "GM" leave every entry null,
		// and an empty input comes back as an empty array.
		return labels;
	}

	String[] getMotionDetectionLabels(byte[] sensitivities) {
		if ( sensitivities == null )
			return null;
		
		String[] labels = new String[sensitivities.length];
		
		for ( int i = 0; i < sensitivities.length; i++ )
		{
			// Only 0, 1 and 2 are named; any other value leaves a null entry.
			if ( sensitivities[i] == 0 )
			{
				labels[i] = context.getString(R.string.motion_detection_off);
			}
			else if ( sensitivities[i] == 1 )
			{
				labels[i] = context.getString(R.string.motion_detection_low);
			}
			else if ( sensitivities[i] == 2 )
			{
				labels[i] = context.getString(R.string.motion_detection_high);
			}
		}

		return labels;
	}
	
	String[] getDetectModeLabels(byte[] modes, boolean nightVision) {
		if ( modes == null )
			return null;
		
		String[] labels = new String[modes.length];
		
		for ( int i = 0; i < modes.length; i++ )
		{
			// Recognised modes are 0, 1, 3 and 11; any other value leaves a null entry.
			if ( modes[i] == 0 )
			{
				labels[i] = context.getString(R.string.detect_mode_off);
			}
			else if ( modes[i] == 1 )
			{
				labels[i] = context.getString(R.string.detect_mode_pir);
			}
			else if ( modes[i] == 3 )
			{
				labels[i] = context.getString(R.string.detect_mode_software);
			}
			else if ( modes[i] == 11 )
			{
				labels[i] = context.getString(R.string.detect_mode_ipd);
			}
		}
		
		return labels;
	}

	String[] getDefaultDetectModeLabels() {
		String[] labels = new String[] { context
				.getString(R.string.detect_mode_pir), };

		return labels;
	}

	String[] getChannelNames(byte[] settings) {
		if (settings == null)
			return null;

		String[] labels = new String[settings.length];

		int i = 0;
		if ( settings.length > 0 )
		{
			for (byte setting : settings) {
				// Labels depend only on position: the prefix plus a 1-based number, so three
				// entries become "prefix 1", "prefix 2" and "prefix 3".
				labels[i] = context
						.getString(R.string.camera_channel_prefix_name)
						+ " " + (i+1);
				i++;
			}
		}

		return labels;
	}

	String[] getLedAdjustmentLabels() {
		String[] labels = new String[] {
				context.getString(R.string.led_adjustment_low),
				context.getString(R.string.led_adjustment_mid),
				context.getString(R.string.led_adjustment_high) };

		return labels;
	}

	/**
	 * Maps the three LED levels 0, 1 and 2 to 20, 50 and 100; any other level gets 50.
	 */
	int levelToBrightness(int level) {
		switch (level) {
		case 0:
			return 20;
		case 1:
			return 50;
		case 2:
			return 100;
		}
		
		return 50;
	}

	/**
	 * Works by ranges: up to 20 gives 0, 21 to 50 gives 1, 51 to 100 gives 2, and above 100 falls
	 * back to 0. So 35 becomes 1, and 50 maps back to level 1.
	 */
	int brightnessToLevel(int brightness) {
		if (brightness <= 20)
			return 0;
		else if (brightness <= 50)
			return 1;
		else if (brightness <= 100)
			return 2;
		
		return 0;
	}

	String[] getBrightnessLabels(byte[] brightness) {
		if (brightness == null)
			return null;

		String[] labels = new String[brightness.length];

		for (int i = 0; i < brightness.length; i++) {
			// As with channel names, each label is the brightness prefix with the 1-based
			// position, whatever the byte value.
			labels[i] = context
					.getString(R.string.video_brightness_prefix_name)
					+ " "
					+ (i + 1);
		}

		return labels;
	}
	
	String[] getScreenFlipLabels(byte[] screenFlips)
	{
		if ( screenFlips == null )
			return null;
		
		String[] labels = new String[screenFlips.length];
		
		int i = 0;
		if ( screenFlips.length > 0 )
		{
			for(byte screenFlip : screenFlips)
			{
				switch ( screenFlip )
				{
				case 0: 
					labels[i] = context.getString(R.string.video_screen_normal);
					break;
				case 1:
					labels[i] = context.getString(R.string.video_screen_flip);
					break;
				case 2:
					labels[i] = context.getString(R.string.video_screen_mirror);
					break;
				case 3:
					labels[i] = context.getString(R.string.video_screen_flip_and_mirror);
					break;
				// Codes outside 0 to 3 get an empty label rather than null.
				default:
					labels[i] = "";
					break;
				}
				
				i++;
			}
		}
		
		return labels;
	}
	
	String[] getVideoEnvironmentLabels(byte[] lightingFrequencies)
	{
		if ( lightingFrequencies == null )
			return null;

		String[] labels = new String[lightingFrequencies.length];
		
		int i = 0;
		if ( lightingFrequencies.length > 0 )
		{
			for(byte lightingFrequency : lightingFrequencies)
			{
				switch ( lightingFrequency )
				{
				case 0: 
					labels[i] = context.getString(R.string.video_environment_indoor50hz);
					break;
				case 1:
					labels[i] = context.getString(R.string.video_environment_indoor60hz);
					break;
				case 2:
					labels[i] = context.getString(R.string.video_environment_outdoor);
					break;
				// Codes outside 0 to 2 get an empty label rather than null.
				default:
					labels[i] = "";
					break;
				}
				
				i++;
			}
		}
		
		return labels;
	}
	
	
	String[] toStringArray(int[] intArray)
	{
		// Null or empty input returns null; otherwise each int becomes its decimal text, for
		// example {5, 10} becomes "5" and "10".
		if ( intArray == null || intArray.length == 0 )
			return null;
		
		String[] stringArray = new String[intArray.length];
		for (int i = 0; i < intArray.length; i++) {
			stringArray[i] = Integer.toString(intArray[i]);
		}

		return stringArray;
	}
	
	String[] formatSecondsArray(int[] intArray)
	{
		if ( intArray == null || intArray.length == 0 )
			return null;
		
		String[] stringArray = new String[intArray.length];
		for (int i = 0; i < intArray.length; i++) {
			// For example {5, 10} becomes "5 " and "10 " followed by the seconds unit.
			stringArray[i] = intArray[i] + " " + context.getString(R.string.txt_seconds);
		}

		return stringArray;
	}
	
	String formatSeconds(int seconds)
	{
		return seconds + " " + context.getString(R.string.txt_seconds);
	}
	
	boolean isCloudStorageSupported(String productName)
	{
		// The enable flag supports every product. Otherwise the first four characters of
		// productName must equal a white-list entry. When the list has entries, a name shorter
		// than four characters throws StringIndexOutOfBoundsException and a null name throws
		// NullPointerException.
		if ( context.getResources().getBoolean(R.bool.setting_advanced_cloud_storage_enabled) )
    	{
    		return true;
    	}
		else
		{
			String[] models = context.getResources().getStringArray(R.array.cloud_storege_support_model_white_list);
			for (String model : models) {
				if ( productName.substring(0, 4).equals(model) )
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	String[] getLightAutoLabels(int[] lightAutoModes)
	{
		if ( lightAutoModes == null )
			return null;
		
		String[] labels = new String[lightAutoModes.length];
		
		for ( int i = 0; i < lightAutoModes.length; i++ )
		{
			// Modes 0 to 2 map to manual, sunrise and trigger; other values leave a null entry.
			if ( lightAutoModes[i] == 0 )
			{
				labels[i] = context.getString(R.string.light_auto_by_manual);
			}
			else if ( lightAutoModes[i] == 1 )
			{
				labels[i] = context.getString(R.string.light_auto_by_sunrise);
			}
			else if ( lightAutoModes[i] == 2 )
			{
				labels[i] = context.getString(R.string.light_auto_by_trigger);
			}
		}

		return labels;
	}
}
