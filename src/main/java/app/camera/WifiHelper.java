/*
 * Wraps the Android Wi-Fi, connectivity, telephony and settings services so an app can scan for,
 * join, forget and later restore Wi-Fi networks. getInstance builds one process-wide instance that
 * holds the WifiManager and ConnectivityManager and a list of scan results. scanSoftAp replaces
 * and filters that list, and forgetNetwork only acts on SSIDs found in it, so it needs a prior
 * scan. Connection helpers locate saved configurations through findNetworkId, which matches SSIDs
 * with or without quotes, then enable, add or remove them. Static helpers read system settings,
 * check intents and pull strings from another package's resources.
 */
package app.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WifiHelper {
	/**
	 * Set by the first getInstance call; later calls return it and ignore their context argument.
	 */
	private static WifiHelper instance;
	private WifiManager wifiManager;

	/**
	 * Starts empty and is replaced on each scanSoftAp call by the prefix-filtered results that
	 * forgetNetwork and getScanResultList read.
	 */
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();

	private Context context;
	/**
	 * Fallback that getWatchdogConnectivityCheck returns when the settings package has no matching
	 * string.
	 */
	public static String unknownText = "Unknown";
	private static String logTag = "x";

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized WifiHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WifiHelper(context);
		}
		return instance;
	}

	public List<ScanResult> getScanResultList() {
		return scanResults;
	}

    /**
     * The service handles come from the application context, while the given context is kept for
     * later settings and resource lookups.
     */
    public WifiHelper(Context context) {
        this.context = context;
    	wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

	/**
	 * Looks up the saved configuration only if the SSID, with quotes stripped, is in the last
	 * scan. findNetworkId is called with disconnect true, so the device drops its current
	 * connection before removal. Returns false if there is no scan match or no saved entry.
	 */
	public boolean forgetNetwork(String reqSsid){
		int lookupSsidId = -1;
		boolean ret = false;

		for(ScanResult sr:scanResults){
			if(sr.SSID.replaceAll("\"", "").equals(reqSsid)){
				lookupSsidId = findNetworkId(reqSsid, true);
				break;
			}
		}

		if(lookupSsidId != -1) {
			ret = wifiManager.removeNetwork(lookupSsidId);
		}

		Log.i(logTag, "disconnect & remove SSID:" + reqSsid + " id:" + lookupSsidId + " success:" + ret);
		return ret;
	}

	/**
	 * Returns true without doing anything when already on reqSsid. Otherwise it enables the saved
	 * entry, and passing true to enableNetwork disables the others. The configuration is saved
	 * only on success, and the method returns false when no saved entry exists.
	 */
	public boolean enableSavedNetwork(String reqSsid){
		boolean ret = true;

		if(!isConnectedToSsid(reqSsid)){
			int id = findNetworkId(reqSsid, false);
			if(id>=0){
				ret = wifiManager.enableNetwork(id,  true);
				if(ret) wifiManager.saveConfiguration();

				Log.i(logTag, "SavedSSID_Enable, " + reqSsid + " success:" + ret);
			}else{
				ret = false;
			}
		}

		return ret;
	}
	
	/**
	 * startScan only requests a scan, so getScanResults returns the latest results the system has.
	 * Returns -1 when there are none; otherwise it returns the count left after filtering, which
	 * may be 0. For example, 5 results of which 2 start with "CAM" leave a list of 2 and return 2.
	 */
	public int scanSoftAp(String apKey){
	    int ret=-1;
		wifiManager.startScan();
		scanResults = wifiManager.getScanResults();
		if (scanResults == null) scanResults = new ArrayList<ScanResult>();

		Log.d(logTag, "scanSoftAP, filter=" + apKey + " result list size=" + scanResults.size());

		if (scanResults != null && scanResults.size() > 0) {
			// Walks backwards so that removing index i never shifts entries not yet visited.
			for(int i = scanResults.size()-1;i>=0;i--){
		    	ScanResult scanResult = scanResults.get(i);
				if(!scanResult.SSID.startsWith(apKey)){
					scanResults.remove(i);
				}
		    }
			ret = scanResults.size();
		}

		return ret;
	}
	
	public String getIpAddress2(){
		// Null whenever getLocalInetAddress cannot build an address, for example when no IP is
		// assigned.
		return (getLocalInetAddress()==null)?null:getLocalInetAddress().getHostAddress();
	}
	
	/**
	 * Returns an SSID only when both an SSID and an IP address exist, and an empty string
	 * otherwise; isConnectedToSsid relies on this.
	 */
	public String getConnectedSsid(){
		String ssid = getCurrentSsid();
		String ipaddr = getIpAddress2();

		Log.v(logTag, "getNowSSID:" + ssid + " ip:" + ipaddr);

		if(ssid!=null && ipaddr!=null)	return ssid;
		else	return "";
	}
	
	public String getSignalStrength(){
    	// With 100 levels, calculateSignalLevel maps the RSSI to a value from 0 to 99, giving text
    	// such as "72%".
    	return String.valueOf(WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100))+"%";
	}
	
	public WifiInfo getConnectionInfo(){
		return wifiManager.getConnectionInfo();
	}
	
	public WifiManager getWifiManager(){
		return wifiManager;
	}
	
	public boolean isWifiEnabled(){
		return wifiManager.isWifiEnabled();
	}
	
	public boolean isUnknownSsid(){
		// True only when the system reports the placeholder "<unknown ssid>" and isLocationEnabled
		// finds the location providers are not both on.
		return (getCurrentSsid()!= null && getCurrentSsid().equals("<unknown ssid>") && !isLocationEnabled());
	}
    
	public static Intent createWifiSettingsIntent(Context context) {
        // Below API 24 (N) it uses the Wi-Fi settings action, and from 24 on the Wi-Fi IP settings
        // action; the method returns null when no activity handles it.
        Intent wifiSettingsIntent =
            new Intent(
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N ?
                "android.settings.WIFI_SETTINGS" :
                "android.settings.WIFI_IP_SETTINGS"
            );

        return canResolveIntent(context, wifiSettingsIntent) ? wifiSettingsIntent : null;
    }
    
	public String getCapabilities(String ssid) {
		// Reads the system's current scan results rather than the filtered list, and returns the
		// capabilities of the first SSID that matches bare or quoted, or "" when none matches.
		for (ScanResult result : wifiManager.getScanResults()) {
			if (result.SSID.equals(ssid) || result.SSID.equals("\"" + ssid + "\"")) {
				return result.capabilities;
			}
		}
		return "";
	}
	
	public boolean isConnectedToSsid(String ssid){
		boolean ret = false;

		if(!wifiManager.isWifiEnabled()){
			return ret;
		}

		// getConnectedSsid already strips quotes; the quoted comparison also covers callers that
		// pass a bare name.
		if(ssid!=null && ssid.length()>0 && 
			(getConnectedSsid().equals(ssid) || 
			getConnectedSsid().equals("\"" + ssid + "\""))){
			ret = true;
		}
		
		return ret;
	}
    
    public static String getStringFromPackage(Context context,
            String packageName, String stringToExtract, String defaultValue) {
        // Returns defaultValue when the package is not installed or lacks the named string, since
        // getResourceId then gives 0.
        String result = defaultValue;
        int resId = getResourceId(context, packageName, stringToExtract, "string");

        if (resId != 0) {
            Resources res = getPackageResources(context, packageName);
            result = res.getString(resId);
        }

        return result;
    }
    
	public String getWatchdogConnectivityCheck(){
		return getStringFromPackage(context, "com.android.settings", "wifi_watchdog_connectivity_check", unknownText);
	}

	private ConnectivityManager connectivityManager;

	/**
	 * Prefers WifiInfo when it carries a BSSID, and otherwise falls back to the extra info of a
	 * connected active network. All quotes are removed, and the result is null when neither source
	 * applies.
	 */
	public String getCurrentSsid() {
	    String ssid = null;
	    final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

	    if (connectionInfo != null && connectionInfo.getBSSID() != null) {
	        ssid = connectionInfo.getSSID().replaceAll("\"", "");
	    } else {
	        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        if ((activeNetworkInfo != null) && (activeNetworkInfo.getExtraInfo() != null) && activeNetworkInfo.isConnected()) {
	            ssid = activeNetworkInfo.getExtraInfo().replace("\"", "");
	        }
	    }
	    return ssid;
	}
    
	/**
	 * Names the settings app's data usage activity explicitly. NEW_TASK lets it start from a
	 * non-activity context, and the method returns null when the intent does not resolve.
	 */
	public static Intent createDataUsageIntent(Context context) {
        Intent dataUsageIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        dataUsageIntent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        dataUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        return canResolveIntent(context, dataUsageIntent) ? dataUsageIntent : null;
    }

    /**
     * Invokes getDataEnabled on TelephonyManager by reflection; any failure is logged and gives
     * false.
     */
    public static boolean isMobileDataEnabled(Context context) {
        Method getMobileDataEnabled;
        TelephonyManager telephonyService = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        try {
            getMobileDataEnabled = telephonyService.getClass().getDeclaredMethod("getDataEnabled");

            if (null != getMobileDataEnabled) {
                return (boolean) getMobileDataEnabled.invoke(telephonyService);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Error getting mobile data state", ex);
        }

        return false;
    }
    
    /**
     * Reads the poor-network test setting from Global on API 17 and up, and from Secure on 15 and
     * 16. The default of -1 marks the setting as absent. A value of 1 gives true and any other
     * stored value, such as 0, gives false.
     */
    public static boolean isWifiWatchdogEnabled(Context context) {
        boolean watchdog = true;
        ContentResolver cr = context.getContentResolver();
        int status = -1;

        if (Build.VERSION.SDK_INT >= 17) {
            status = android.provider.Settings.Global.getInt(cr,
                    "wifi_watchdog_poor_network_test_enabled", status);
        } else if (Build.VERSION.SDK_INT >= 15) {
            status = android.provider.Settings.Secure.getInt(cr,
                    "wifi_watchdog_poor_network_test_enabled", status);
        } else {
            // The watchdog setting is not checked below API 15
            return false;
        }

        if (status != -1) {
            watchdog = status == 1;
        } else {
            // When the setting is absent on API 17 and up, the method falls back to a static field
            // read by reflection, and any failure gives false. When it is absent on API 15 or 16,
            // the result stays true.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Class<?> cls = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                    Field poorField = cls.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");

                    if (!poorField.isAccessible()) {
                        poorField.setAccessible(true);
                    }
                    watchdog = poorField.getBoolean(null);
                } catch (IllegalAccessException ex) { watchdog = false; }
                catch (NoSuchFieldException ex) { watchdog = false; }
                catch (ClassNotFoundException ex) { watchdog = false; }
                catch (IllegalArgumentException ex) { watchdog = false; }
            }
        }

        return watchdog;
    }
    
	/**
	 * True only when the SIM is ready, the "mobile_data" setting equals 1 and isMobileDataEnabled
	 * also reports true.
	 */
	public static boolean isMobileDataConnected(Context context) {
        boolean hasSim = false;
        boolean dataEnabled = false;

        TelephonyManager telephonyService = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (null != telephonyService && telephonyService.getSimState() == TelephonyManager.SIM_STATE_READY) {
            hasSim = true;
        }
        
        if (Build.VERSION.SDK_INT >= 17) {
            dataEnabled = android.provider.Settings.Global.getInt(context.getContentResolver(),
                    "mobile_data", 0) == 1;
        } else {
            dataEnabled = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                    "mobile_data", 0) == 1;
        }

        return hasSim && dataEnabled && isMobileDataEnabled(context);
    }

    public InetAddress getLocalInetAddress() {
    	int ipNo = wifiManager.getConnectionInfo().getIpAddress();
		if (ByteOrder.nativeOrder( ).equals(ByteOrder.LITTLE_ENDIAN)) {
		      ipNo = Integer.reverseBytes(ipNo);
		}       
		byte[] ipAddr = BigInteger.valueOf(ipNo).toByteArray();     
		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(ipAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return address;     
    }
    
	/**
	 * Returns -1 when Wi-Fi is off or either argument is null. A password of 64 or more hex
	 * characters is passed raw as a key, and anything else is quoted as a passphrase.
	 */
	public int connectToNetwork(String ssid, String password) {
		int networkId = -1;

		if (!wifiManager.isWifiEnabled() || ssid == null || password == null) {
			return networkId;
		}

		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		conf.preSharedKey = password.matches("[0-9A-Fa-f]{64,}") ?
			password :
			"\"" + password + "\"";

		// Reusing the saved id lets updateNetwork overwrite an existing entry; findNetworkId is
		// called without disconnecting.
		conf.networkId = findNetworkId(ssid, false);
		networkId = wifiManager.updateNetwork(conf);
		// If already on this SSID, the updated id is returned without re-enabling or saving.
		if ( isConnectedToSsid(ssid) ){
			return networkId;
		}
		boolean ret = true;
		if (networkId >= 0) {
			ret = wifiManager.enableNetwork(networkId, true);
		} else {
			// A negative id from updateNetwork means nothing was updated, so the configuration is
			// added as a new entry.
			networkId = wifiManager.addNetwork(conf);
			if (networkId >= 0) {
				ret = wifiManager.enableNetwork(networkId, true);
			} else {
				ret = false;
			}
		}
		
		// The configuration is persisted only when enabling succeeded.
		if(ret) wifiManager.saveConfiguration();
		Log.d(logTag, "connect wifi-ap SSID=" + conf.SSID + " netId:" + networkId + " succes=" + ret);

		return networkId;
	}

    private static Resources getPackageResources(Context context,
            final String packageName) {
        // Returns null when there is no PackageManager or the package is not installed.
        PackageManager packageManager = context.getPackageManager();
        Resources resources = null;

        if (packageManager != null) {
            try {
                resources = packageManager.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return resources;
    }

    private static int getResourceId(Context context, String packageName,
            String resName, String resType) {
        // A result of 0 means not found, matching the convention of Resources.getIdentifier.
        Resources res = getPackageResources(context, packageName);
        int resId = 0;

        if (null != res) {
            resId = res.getIdentifier(resName, resType, packageName);
        }

        return resId;
    }

    private static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the check to activities that accept the default category,
        // which startActivity requires.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null;
    }

	/**
	 * Saves current wifi network status & returns network Id.
	 * @param ssidPrefix SSIDs starting with this string will not be saved
	 * @return returns SSID's NetworkId.(integer)
	 */
	public int saveNetworkStatus(String... ssidPrefix) {
		// Returns -2 when the current SSID starts with any given prefix, -1 when the active
		// network is not Wi-Fi, and otherwise the current network id. Callers hand that id to
		// restoreNetworkStatus after switching.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		// Quotes are stripped so that the prefix test compares bare names.
		String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");

		if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
			for (String prefix : ssidPrefix) {
				if (ssid.startsWith(prefix)) {
					return -2;
				}
			}
			
			int ret = wifiManager.getConnectionInfo().getNetworkId();
			Log.i(logTag, "saveNetworkStatus, SSID:" + ssid + " Network Id:" + ret);
			
			return ret;
		}
		return -1;
	}

	/**
	 * An id of -1 is skipped; any other id is enabled, and the other networks are disabled.
	 */
	public boolean restoreNetworkStatus(int netId) {
		boolean ret = false;

		if (netId != -1) {
			ret = wifiManager.enableNetwork(netId, true);

			Log.i(logTag, "restoreNetworkStatus, Network Id:" + netId + " success:" + ret);
		}

		return ret;
	}

	/**
	 * Both the GPS and network providers must be on; an exception leaves the result false.
	 */
	public boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return gps_enabled && network_enabled;
	}

	/**
	 * @param disconnect - set true to disconnect from the current network when a match is found
	 */
	public int findNetworkId(String reqSsid, boolean disconnect){
		// Returns the id of the first saved entry whose SSID matches bare or quoted, or -1 when
		// the list is null, empty or has no match. The device disconnects only when a match is
		// found and disconnect is true.
		List<WifiConfiguration> savedWifiLlist = wifiManager.getConfiguredNetworks();

		if (savedWifiLlist != null && savedWifiLlist.size() > 0){
			for (WifiConfiguration w : savedWifiLlist) {
				if (w != null && (w.SSID.equals(reqSsid) || w.SSID.equals("\"" + reqSsid + "\""))){
					int netId = w.networkId;
					if(disconnect) wifiManager.disconnect();
					return netId;
				}
			}
		}

		return -1;
	}
}
