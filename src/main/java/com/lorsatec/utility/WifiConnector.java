/*
 * Joins a Wi-Fi network by SSID on a background thread and reports the outcome through a
 * ConnectionListener. connect reuses a saved configuration whose SSID matches, or adds a new one,
 * and lifts its priority above the other saved networks. It then disconnects, enables Wi-Fi and
 * that network, and reconnects. A registered broadcast receiver judges each connected Wi-Fi
 * report, retrying through reconnectSaved before failing. The ssid field marks the attempt in
 * progress: the receiver's final result and the 45 s timeout each act only while it is set, then
 * clear it.
 */
package com.lorsatec.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class WifiConnector {
    Context context;
    WifiManager wifiManager;
    /**
     * Extra reconnectSaved attempts the receiver may make when Wi-Fi comes up on another network;
     * connect resets it to 2.
     */
    int retryCount = 0;

    /**
     * Target of the attempt in progress, null when none; the receiver and the timeout both check
     * it.
     */
    String ssid = null;
    int networkId;
    /**
     * Guarded by LOCK so a second connect returns silently while one is underway.
     */
    boolean connecting = false;

    /**
     * Removes every double quote from each saved SSID before comparing, so a stored "Home" matches
     * Home. Returns the first match, or null when there is no match or the list is null.
     */
    private WifiConfiguration findConfiguration(String targetSsid) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null)
            return null;
        for (int i = 0; i < configurations.size(); i++) {
            WifiConfiguration configuration = configurations.get(i);
            String currentSsid = configuration.SSID.replaceAll("\"", "");
            if (currentSsid.equals(targetSsid))
                return configuration;
        }
        return null;
    }

    /**
     * Each connect that gets past adding the network registers once; unregister undoes it when a
     * final result is reported.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    /**
     * A key of 64 or more hex characters is stored unquoted as a raw key, any other key is quoted
     * as a passphrase, so secret123 becomes "secret123". The priority is set one above the current
     * maximum so this network is preferred.
     */
    private WifiConfiguration createConfiguration(String targetSsid, String targetPassword) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = String.format("\"%s\"", targetSsid);

        if (targetPassword.matches("[0-9A-Fa-f]{64,}")) {
            configuration.preSharedKey = targetPassword;
        }
        else {
            configuration.preSharedKey = String.format("\"%s\"", targetPassword);
        }

        configuration.hiddenSSID = false;
        configuration.status = WifiConfiguration.Status.ENABLED;
        configuration.priority = getMaxPriority() + 1;
        return configuration;
    }

    /**
     * WifiManager comes from the application context, while the given context is kept for receiver
     * registration.
     */
    public WifiConnector(Context c) {
        context = c;
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns the highest saved priority, or 0 when the list is null, empty or all negative;
     * priorities 3, 7, 5 give 7.
     */
    private int getMaxPriority() {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        int priority = 0;
        if (configurations != null) {
            for (int i = 0; i < configurations.size(); i++) {
                WifiConfiguration configuration = configurations.get(i);
                if (priority < configuration.priority) {
                    priority = configuration.priority;
                }
            }
        }
        return priority;
    }

    /**
     * Failure codes: -1 addNetwork failed, -2 Wi-Fi connected elsewhere after retries ran out, -3
     * the timeout expired.
     */
    public interface ConnectionListener {
        void onConnected();
        void onFailure(int code);
    }
    ConnectionListener listener = null;

    public void setListener(ConnectionListener l) {
        listener = l;
    }

    private void notifyConnected() {
        // connecting is cleared before the listener runs, so a listener may start a new connect.
        synchronized (LOCK) {
            connecting = false;
        }
        if (listener != null)
            listener.onConnected();
    }

    private void notifyFailure(int code) {
        synchronized (LOCK) {
            connecting = false;
        }
        if (listener != null)
            listener.onFailure(code);
    }

    private void unregister() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Repeats connect's priority bump and enable sequence for the current ssid; does nothing when
     * no saved entry matches.
     */
    private void reconnectSaved() {
        WifiConfiguration configuration = findConfiguration(ssid);
        if (configuration != null) {
            int maxPriority = getMaxPriority();
            // Only a priority below or above the maximum is changed; max 7 and own 4 give 8.
            if (configuration.priority != maxPriority) {
                configuration.priority = maxPriority + 1;
            }
            wifiManager.updateNetwork(configuration);
            wifiManager.disconnect();
            boolean res1 = wifiManager.setWifiEnabled(true);
            if (res1) {
                wifiManager.enableNetwork(configuration.networkId, true);
                wifiManager.saveConfiguration();
            }
            wifiManager.reconnect();
        }
    }

    /**
     * Static, so one lock is shared by all instances.
     */
    private static Object LOCK = new Object();

    public void connect(final String ssid,final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reports success at once when WifiChecker.isConnectedTo already reports the
                // target SSID.
                if (WifiChecker.isConnectedTo(context, ssid)) {
                    notifyConnected();
                    return;
                }
                synchronized (LOCK) {
                    if (connecting) return;
                    connecting = true;
                }
                // Two retries: the third connected broadcast on another network ends with -2.
                retryCount = 2;
                WifiConfiguration configuration = findConfiguration(ssid);
                int configurationId = -1;
                if (configuration != null) {
                    int maxPriority = getMaxPriority();
                    if (configuration.priority != maxPriority) {
                        configuration.priority = maxPriority + 1;
                    }
                    configurationId = wifiManager.updateNetwork(configuration);
                    // updateNetwork returns a negative id on failure; the saved entry's own id is
                    // used instead.
                    if (configurationId < 0) {
                        configurationId = configuration.networkId;
                    }
                }
                // Still -1 when no saved match exists or the fallback id itself is -1, so a new
                // entry is added.
                if (configurationId == -1) {
                    WifiConfiguration newConfiguration = createConfiguration(ssid, password);
                    configurationId = wifiManager.addNetwork(newConfiguration);
                    if (configurationId == -1) {
                        notifyFailure(-1);
                        return;
                    }
                }
                // Set before registering so the receiver and the timeout compare against this
                // attempt.
                WifiConnector.this.ssid = ssid;
                networkId = configurationId;
                registerReceiver();
                wifiManager.disconnect();
                boolean res1 = wifiManager.setWifiEnabled(true);
                // enableNetwork with true also disables the other networks; it and
                // saveConfiguration run only when enabling Wi-Fi reports success.
                if (res1) {
                    wifiManager.enableNetwork(configurationId, true);
                    wifiManager.saveConfiguration();
                }
                wifiManager.reconnect();
                // A network that never reports a connection fails once the caller's 45 s step is over.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Acts only if no final result has cleared ssid for this name.
                    if (ssid.equals(WifiConnector.this.ssid)) {
                        unregister();
                        WifiConnector.this.ssid = null;
                        notifyFailure(-3);
                    }
                }, 45000);
            }
        }).start();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                    // The first connected, available Wi-Fi entry decides the outcome; other types
                    // are skipped.
                    for (final NetworkInfo info : networkInfos) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            if (info.isAvailable()) {
                                int type = info.getType();
                                if (type == ConnectivityManager.TYPE_WIFI) {
                                    if (WifiChecker.isConnectedTo(context, ssid)) {
                                        Log.i("JSW","connected to " + ssid);
                                        notifyConnected();
                                    } else {
                                        // Returns without unregistering, so the receiver stays for
                                        // the next broadcast.
                                        if (retryCount > 0) {
                                            reconnectSaved();
                                            retryCount = retryCount - 1;
                                            return;
                                        } else {
                                            Log.i("JSW","connected fail");
                                            notifyFailure(-2);
                                        }
                                    }
                                    // After success or final failure, clearing ssid makes the
                                    // pending timeout do nothing.
                                    unregister();
                                    networkId = -1;
                                    ssid = null;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
