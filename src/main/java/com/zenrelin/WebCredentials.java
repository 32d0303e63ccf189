package com.zenrelin;

import android.content.Context;
import android.content.SharedPreferences;

import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.DeviceManager;

/**
 * This class implements credentials application is using.
 */
public class WebCredentials {
	
	private static WebAccountController session = null;
	
	private static String wifiSsid = "";
	private static String wifiPassword = "";
	
	public static WebAccountController getInstance(Context mContext) {
		if (session == null) session = new WebAccountController(mContext);
		return session;
	}

	public static String getWifiSsid() {
		return wifiSsid;
	}

	public static void setWifiSsid(String SSID) {
		WebCredentials.wifiSsid = SSID;
	}

	public static String getWifiPassword() {
		return wifiPassword;
	}

	public static void setWifiPassword(String password) {
		WebCredentials.wifiPassword = password;
	}

	public static String getWebAccount(Context mContext) {
		SharedPreferences preferences = mContext
				.getSharedPreferences("Preference", mContext.MODE_PRIVATE);
		String mailId = preferences.getString("webaccount", "");
		return(mailId);
	}

	public static void saveWebAccount(Context mContext , String mailId , String password) {
		SharedPreferences preferences = mContext
				.getSharedPreferences("Preference", mContext.MODE_PRIVATE);
		preferences.edit().putString("webaccount", mailId).commit();
		preferences.edit().putString("webpassword", password).commit();
		session.login(mailId, password);
	}

	public static String getWebPassword(Context mContext) {
		SharedPreferences preferences = mContext
				.getSharedPreferences("Preference", mContext.MODE_PRIVATE);
		return(preferences.getString("webpassword", ""));
	}
	
	public static String getSessionId() {
		if(session == null) {
			return(null);
		} else {
			return(session.getToken());
		}
   }
	
	public static String getSessionToken() {
		if(session == null) {
			return(null);
		} else {
			return(session.getDeviceId());
		}
	}
	
	public static String getSessionUser() {
		if(session == null) {
			return(null);
		} else {
			return(session.getAccountName());
		}
	}
	
	public static String getSessionPassword() {
		if(session == null) {
			return(null);
		} else {
			return(session.getPassword());
		}
	}

	public static void reconnectDevice(Context mContext) {
		if (session == null) return;

		String accountName = session.getAccountName();
		String accountId = session.getDeviceId();
		String accountPassword = session.getPassword();

		// 카메라를 리스트에 추가한다.
		long mCameraDeviceId = CameraDatabase.addDeviceIfAbsent(mContext, 
				accountName, accountId, accountPassword);
		CameraDevice mCameraDevice = DeviceManager.getInstance(mContext).getCameraById(mCameraDeviceId);

		// 카메라를 매니저에 추가한다.
		if(mCameraDevice != null) {
			DeviceManager.getInstance(mContext).addCameraWithDelay(mCameraDevice, 5);
		}
	}
}
