/*
 * Delegates to the WifiHelper instance for the context, which does the SSID and connection check.
 */
package com.lorsatec.utility;

import android.content.Context;

import app.camera.WifiHelper;

public class WifiChecker {
    /**
     * True while Wi-Fi is on and joined to the given SSID, quoted or not.
     */
    public static boolean isConnectedTo(Context context, String ssid) {
        return WifiHelper.getInstance(context).isConnectedToSsid(ssid);
    }
}
