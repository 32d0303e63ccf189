/*
 * Sets default preferences at startup and offers typed accessors over two private
 * SharedPreferences files. omg_preference holds on/off flags stored as the strings value_on and
 * value_off, a saved version code and a device id. quard_view_mapping holds up to four uuid
 * entries in slots qvi0 to qvi3. The device id comes from the telephony id (ANDROID_ID on API 29
 * and up) or else the Wi-Fi MAC. If neither is available, a Wi-Fi state receiver retries when
 * Wi-Fi turns on. getInstance exposes the instance that onCreate records.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.lorsatec.utility.TimeUtil;

import app.crypto.AesCipher;
import app.camera.DeviceBase;

public class MainApplication extends MultiDexApplication {

	private boolean debugEnabled = false;
	private String logTag = MainApplication.class.getSimpleName();
	/**
	 * Assigned in onCreate, so it is null before the application has been created.
	 */
	private static MainApplication instance;

	/**
	 * Returns the slot used, or -1 when all four are taken, in which case nothing is written. The
	 * uuid passes through AesCipher.decode before storage. getMappedValue applies AesCipher.encode
	 * when reading it back, unless the stored value is a valid did.
	 */
	private int saveMappingToFreeSlot(String p_uuid) {
		int slot = findFreeSlot();
		if (slot > -1) {
			String encoded_uuid = AesCipher.decode(p_uuid);
			SharedPreferences pref = getSharedPreferences("quard_view_mapping", MODE_PRIVATE);
			pref.edit().putString("qvi" + slot, encoded_uuid).apply();
		}
		return slot;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	private boolean saveUniqueId() {

		// On API 29 (Q) and up this receives ANDROID_ID; below that it receives the telephony
		// device id.
		String imei = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				imei = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			} else {
				ContextCompat.checkSelfPermission(MainApplication.this, "android.permission.READ_PHONE_STATE");
				imei = telephonyManager.getDeviceId();
			}
		} catch (Exception e) {
			// On any failure the id stays null, so the MAC fallback is tried instead.
			e.printStackTrace();
			// Because the id stays null after a failure, the MAC fallback below is tried instead.
			imei = null;
		}

		String mac = null;
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		// getConnectionInfo is checked for null before the MAC is read from it.
		if (wm != null && wm.getConnectionInfo() != null){
			mac = wm.getConnectionInfo().getMacAddress();
		}

		if (debugEnabled) {
			Log.d(logTag, "saveUniqueID(): IMEI=" + imei);
			Log.d(logTag, "saveUniqueID(): MAC=" + mac);
		}

		// The telephony-based id takes precedence over the MAC, and the type key records which one
		// was kept. Both keys are written here directly, because setPref refuses them.
		if (imei != null) {
			getSharedPreferences("omg_preference", MODE_PRIVATE).edit()
					.putString("key_unique_id", imei)
					.putString("key_unique_id_type", "value_imei")
					.commit();
			return true;
		} else if (mac != null) {
			getSharedPreferences("omg_preference", MODE_PRIVATE).edit()
					.putString("key_unique_id", mac)
					.putString("key_unique_id_type", "value_mac")
					.commit();
			return true;
		} else {
			Log.w(logTag, "saveUniqueID(): Not availible!");
		}
		return false;
	}

	private class LifecycleLogger implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if (debugEnabled) Log.d(logTag, "onActivityCreated(): " + activity.getClass().getSimpleName() + ", bundle=" + savedInstanceState);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (debugEnabled) Log.d(logTag, "onActivityDestroyed(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (debugEnabled) Log.d(logTag, "onActivityPaused(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (debugEnabled) Log.d(logTag, "onActivityResumed(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if (debugEnabled) Log.d(logTag, "onActivitySaveInstanceState(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityStarted(Activity activity) {
			if (debugEnabled) Log.d(logTag, "onActivityStarted(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if (debugEnabled) Log.d(logTag, "onActivityStopped(): " + activity.getClass().getSimpleName());
		}
	}

	private class WifiStateReceiver extends BroadcastReceiver {

		public WifiStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if (debugEnabled) {
				Log.i(logTag, "onReceive(): wifiState=" + wifiState);
			}

			if (wifiState == 2){ // WIFI_STATE_ENABLING
			}else if (wifiState == 3){ // WIFI_STATE_ENABLED
				// Retries only while no id type is stored, so later enable broadcasts after a
				// success do nothing.
				if (getPref("key_unique_id_type") == null) {
					saveUniqueId();
				}
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate, so that classes in secondary dex files can
		// be loaded.
		MultiDex.install(this);
	}

	public boolean setLiveViewHwDecodeEnabled(boolean p_enabled) {
		return setPrefBool("key_liveview_hw_decode_switch", p_enabled);
	}

	public int getPreviousVersionCode() {
		// Returns -1 when no version code has ever been saved.
		return getPrefInt("previous_version_code");
	}

	public boolean isLiveViewHwDecodeEnabled() {
		return isPrefOn("key_liveview_hw_decode_switch");
	}

	public int getMappedCount() {
		int count = 0;
		// Counts the non-null slots among the four; a slot cleared by clearMappingSlot counts as
		// empty.
		for (int i=0; i<4; i++) {
			if ( getMappedValue(i) != null )
				count++;
		}
		return count;
	}

	public String getUniqueId() {
		return getPref("key_unique_id");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		if (Build.VERSION.SDK_INT > 19) {
			Log.i(logTag, "Notification status:" + TimeUtil.getNotificationStatus(this));
		}

		if (debugEnabled) {
			Log.d(logTag, "onCreate(): ");
		}

		if (debugEnabled)
			registerActivityLifecycleCallbacks(new LifecycleLogger());

		// Enable GCM notification setting if not yet set
		if (getPref("key_gcm_notification_switch") == null) {
			setGcmNotificationEnabled(true);
			if (debugEnabled) {
				Log.d(logTag, "onCreate(): KEY_FUNC_GCM_NOTIFICATION_SWITCH=" + getPref("key_gcm_notification_switch"));
			}
		}

		// A default is set only when the key has never been stored: hardware decoding on above API
		// 16, off otherwise. A saved user choice is left alone.
		if (getPref("key_liveview_hw_decode_switch") == null) {
			if (Build.VERSION.SDK_INT > 16) {
				setLiveViewHwDecodeEnabled(true);
			} else {
				setLiveViewHwDecodeEnabled(false);
			}
			if (debugEnabled) {
				Log.d(logTag, "onCreate(): KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH=" + getPref("key_liveview_hw_decode_switch"));
			}
		}
	}

	private int clearMappingSlot(int slot) {
		if (slot > -1) {
			SharedPreferences pref = getSharedPreferences("quard_view_mapping", MODE_PRIVATE);
			// Putting null removes the key, so getMappedValue then returns null and the slot
			// counts as free.
			pref.edit().putString("qvi" + slot, null).apply();
		} else {
			// Turns any negative slot into -1, and nothing is written.
			slot = -1;
		}
		return slot;
	}

	private int getPrefInt(String p_key) {
		SharedPreferences pref = getSharedPreferences("omg_preference", MODE_PRIVATE);
		// -1 marks a missing key.
		return pref.getInt(p_key, -1);
	}

	private String getPref(String p_key) {
		SharedPreferences pref = getSharedPreferences("omg_preference", MODE_PRIVATE);
		return pref.getString(p_key, null);
	}

	public int findMappingSlot(String p_uuid){
		for (int i=0; i<4; i++) {
			// Compares against the value that getMappedValue returns, which is after any
			// AesCipher.encode step.
			if (p_uuid.equals(getMappedValue(i))) {
				return i;
			}
		}
		return -1;
	}

	public boolean isGdprAgreed() {
		return isPrefOn("key_agree_gdpr_announcement");
	}

	private boolean isPrefOn(String key) {
		String value = getPref(key);
		// A missing key, or any value other than value_on, reads as off.
		return value != null? value.equals("value_on") : false;
	}

	public int removeMapping(String uuid) {
		// Returns the index of the cleared slot, or -1 when the uuid was not mapped.
		int slot = findMappingSlot(uuid);
		return clearMappingSlot(slot);
	}

	public boolean setGcmNotificationEnabled(boolean enabled) {
		return setPrefBool("key_gcm_notification_switch", enabled);
	}

	public String getMappedValue( int p_slot ) {
		String name = "qvi" + p_slot;
		String value = null;
		SharedPreferences pref = getSharedPreferences("quard_view_mapping", MODE_PRIVATE);
		value = pref.getString(name, null);
		if (value != null) {
			// Values that DeviceBase does not accept as a valid did are passed through
			// AesCipher.encode before being returned; valid ones are returned as stored.
			if (!DeviceBase.isValidDid(value)) {
				value = AesCipher.encode(value);
			}
		}
		return value;
	}

	public boolean isBiometricEnabled() {
		return isPrefOn("key_biometric_switch");
	}

	public boolean setPreviousVersionCode(int versionCode) {
		return setPrefInt("previous_version_code", versionCode);
	}

	public int getOrAllocateSlot(String uuid) {
		// If the uuid is already mapped, say in slot 2, removeMapping empties qvi2 and 2 is
		// returned. Only an unmapped uuid is written to the first free slot, and -1 comes back
		// when all four slots are used.
		int slot = removeMapping(uuid);
		if (slot < 0) {
			slot = saveMappingToFreeSlot(uuid);
		}
		return slot;
	}

	public int findFreeSlot() {
		int slot = -1;
		for (int i=0; i< 4; i++) {
			// Takes the lowest empty slot. For example, with qvi0 and qvi2 filled it returns 1.
			if ( getMappedValue(i) == null ) {
				slot = i;
				break;
			}
		}
		return slot;
	}

	public boolean isGcmNotificationEnabled() {
		return isPrefOn("key_gcm_notification_switch");
	}

	public void ensureUniqueId() {
		// Runs only while no id type is stored, so an id is chosen once and then kept.
		if (getPref("key_unique_id_type") == null) {
			boolean isSuccess = saveUniqueId();

			if (debugEnabled) {
				Log.d(logTag, "onCreate(): KEY_UNIQUE_ID=" + getPref("key_unique_id"));
				Log.d(logTag, "onCreate(): KEY_UNIQUE_ID_TYPE=" + getPref("key_unique_id_type"));
			}

			// When no id is available yet, a receiver is registered to retry once Wi-Fi is
			// enabled.
			if (!isSuccess) {
				WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
				IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
				registerReceiver(wifiStateReceiver, intentFilter);
			}
		}
	}

	public boolean setGdprAgreed(boolean agreed) {
		String value = agreed ? "value_on" : "value_off";
		return setPref("key_agree_gdpr_announcement", value);
	}

	public boolean setBiometricEnabled(boolean enabled) {
		return setPrefBool("key_biometric_switch", enabled);
	}

	private boolean setPrefBool(String key, boolean value) {
		return setPref(key, value ? "value_on" : "value_off");
	}

	private boolean setPref(String key, String value) {
		// Null or empty keys and values are refused with false, and nothing is stored.
		if (key == null || value == null || key.length() == 0 || value.length() == 0) {
			Log.w(logTag, "setPreference(): Empty field of key or value!");
			return false;
		}

		// The id keys are reserved for saveUniqueId, which writes them directly.
		if (key.equals("key_unique_id") || key.equals("key_unique_id_type")) {
			Log.w(logTag, "setPreference(" + key + ") is not support!");
			return false;
		}
		// commit writes synchronously and reports success, and that result is returned to the
		// caller.
		boolean result = getSharedPreferences("omg_preference", MODE_PRIVATE).edit().putString(key, value).commit();
		if (debugEnabled) {
			String state = result? "successfully!" : "abortively!";
			Log.d(logTag, "setPreference(" + key + ")=" + value + " " + state);
		}
		return result;
	}

	private boolean setPrefInt(String p_key, int p_value) {
		// Unlike setPref, only a null key is rejected here.
		if (p_key == null) {
			return false;
		}
		SharedPreferences pref = getSharedPreferences("omg_preference", MODE_PRIVATE);
		return pref.edit().putInt(p_key, p_value).commit();
	}
}
