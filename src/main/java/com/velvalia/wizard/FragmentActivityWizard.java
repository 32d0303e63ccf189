/*
 * Runs a multi-step camera setup wizard inside one activity. It swaps fragments in main_container,
 * joins a camera's soft access point or searches the LAN for device IDs, connects a CameraDevice,
 * and pushes view/admin passwords and Wi-Fi settings to it before storing the device and returning
 * its row id. Fragments report user choices through dispatch(Bundle); its "action" code starts
 * scans, timers, connections or mode changes. Camera replies come in through onData/onProgress as
 * ioCtrlHandler messages, which set viewPasswordSet, adminPasswordSet and wifiSet, and
 * updateDatabase finishes once the flags the current wizardMode needs are all set. Network and
 * search events go through wizardHandler, and countDownTimer holds the last timeout started, which
 * stopCountDown cancels.
 */
package com.velvalia.wizard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.atomslabs.camsees.gcm.R;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.ActivitySetting;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;
import com.zenrelin.wizard.NewSetupCameraActivity;

import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.DeviceManager;
import app.camera.DataCallback;
import app.camera.ImageCallback;
import app.camera.WifiHelper;
import app.diagnostics.DialogHelper;
import app.device.protocol.ByteUtil;
import app.device.protocol.NameRecord;
import app.util.TextUtil;
import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements WizardActionListener so fragments can call dispatch, and the camera callback
 * interfaces so a CameraDevice can deliver replies. onImageLoaded and onError are empty, so only
 * onData and onProgress reach ioCtrlHandler.
 */
public class FragmentActivityWizard extends FragmentActivity implements WizardActionListener, ImageCallback, DataCallback {
    private static final String TAG = "Wizard";

    /**
     * AP list taken from the camera's reply 28. It is cleared and refilled in place on each reply,
     * and getWifiApList returns this same object, so anyone holding the reference sees later
     * refills.
     */
    private static ArrayList<NameRecord> wifiApList = new ArrayList<>();

    /**
     * Chosen Wi-Fi record, Wi-Fi password and view password. onCreate nulls all three for each
     * run. The reply-22 branch and updateDatabase treat a null wifiPassword as "no Wi-Fi to
     * configure".
     */
    public static NameRecord wifiApInfo;
    public static String wifiPassword;
    public static String viewPassword;
    /**
     * Current flow code, changed by setWizardMode and by dispatch action 5. ioCtrlHandler,
     * wizardHandler, updateDatabase and connectToDevice branch on it: 35 to 38 take the
     * outdoor-camera paths and other values take the default path.
     */
    public static int wizardMode = 31;
    /**
     * SSID of the soft AP in use. startDeviceSearch sets it from the connected SSID and action 13
     * sets it from the scan list. WifiStateReceiver compares against it, connectToDevice uses it
     * as the camera name, and onDestroy may forget it.
     */
    private static String ssid;
    private WifiStateReceiver wifiStateReceiver;
    private IntentFilter intentFilter;
    public WifiHelper wifiHelper;
    CameraDevice deviceSession;

    /**
     * Soft-AP name prefix for the current mode. isHdMode and isZenreLinMode compare against it and
     * soft-AP scans filter on it. The two passwords below are replaced from resources in onCreate.
     */
    private String wifiPrefix = "HD-";
    private String apPassword = "12345678";
    /**
     * Factory password: the session logs in with it, and it is sent as the old password whenever
     * new view or admin passwords are set.
     */
    private String devicePassword = "123456";
    /**
     * Network id returned by saveNetworkStatus in onResume and handed to restoreNetworkStatus in
     * onDestroy; it is reset to -1 once restoring succeeds.
     */
    private int netId = -1;

    /**
     * Set by showWizardEntry, so later onResume calls (after returning from settings or another
     * activity) do not repeat the network checks and entry screen.
     */
    private boolean wizardShown = false;
    /**
     * Discovery options read from resources in onCreate and passed unchanged to every searchLAN
     * call.
     */
    private boolean lanSearchUnencrypted = false;
    private boolean lanSearchEncrypt = false;

    /**
     * Completion flags. Camera replies 22, 50 and 30 set them, and action 20 can set wifiSet.
     * updateDatabase and isSetupComplete read them. showSetupPasswordFragment clears the first two
     * before new passwords are sent.
     */
    private boolean viewPasswordSet = false;
    private boolean adminPasswordSet = false;
    private boolean wifiSet = false;
    /**
     * Cleared only when control passes to NewSetupCameraActivity, so onDestroy then skips
     * restoring the saved network.
     */
    private boolean restoreNetwork = true;
    /**
     * DIDs from the latest LAN search. startSearchCamera, both picker dialogs and
     * SearchResultAdapter read it, and each search clears it before filling it.
     */
    private List<SearchLAN_Result> searchResults = new ArrayList<>();
    private RelativeLayout debugLayout;
    private TextView debugText;
    private TextView countdownText;
    private ImageView progressImage;
    private Context context;
    private ProgressDialog progressDialog = null;
    private AnimationDrawable progressAnimation = null;
    /**
     * Timers assigned here overwrite the previous one, so stopCountDown cancels only the most
     * recently stored timer.
     */
    private CountDownTimer countDownTimer;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private AddCameraMenuFragment2 devicesMenuFragment;
    private AddDeviceFragment addDevicesFragment;
    private CameraSetupWizardFragment outdoorCameraFragment;
    private FirstGuideWizardFragment sensorDevicesFragment;
    private AddCameraMenuFragment batCameraKitFragment;
    private SetupBatteryTipsFragment batCameraTipsFragment;
    private SearchDeviceFragment searchDevicesFragment;
    private FoundDeviceFragment foundDevicesFragment;
    private SetupPasswordFragment setupDevicePasswordFragment;
    private WifiSetupFragment setupDeviceWifiFragment;
    private NoDeviceFoundFragment devicesNotFoundFragment;
    private ResetCameraSlipFragment outdoorCameraResetFragment;
    private WifiScanFragment superSonicDevicesFragment;
    /**
     * Turns camera events into wizard steps on the thread that created the activity, since
     * Handler's no-argument constructor binds to the current looper. msg.what is the event code,
     * msg.obj the reporting CameraDevice, and any reply bytes sit under "data" in the bundle.
     */
    @SuppressLint("HandlerLeak")
    private Handler ioCtrlHandler = new Handler() {
        // Fields of the handler object, so they keep the previous message's values until
        // overwritten.
        CameraDevice device = null;
        String logMessage = "";

        @Override
        public void handleMessage(Message msg) {
            device = (CameraDevice) msg.obj;
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                // device info received
                case 6:
                    // When set_custom_name_on_device_connected is true, the reporting device takes
                    // the name of the wizard's own session; the status text then uses the name
                    // from the received device info.
                    if (device != null) {
                        if (getResources().getBoolean(R.bool.set_custom_name_on_device_connected)) {
                            device.setDeviceName(deviceSession.getName());
                        }
                        logMessage = device.getDeviceInfo().getName() + " connected.";
                    } else {
                        logMessage = "ioCtrlHandler, IOCTRL_TYPE_DEVINFO_RESP";
                    }
                    break;
                // view password set
                case 22:
                    // A reply whose first byte is 0 counts as success. On success the session's
                    // password becomes the new view password, so the saved row carries it. Because
                    // isRetrying and isApConnecting return false, the next step always runs: send
                    // Wi-Fi settings when both record and password are chosen, otherwise try to
                    // finish through updateDatabase.
                    if (data != null && data[0] == 0) {
                        logMessage = "Set view password success";
                        viewPasswordSet = true;
                        if (deviceSession != null) {
                            deviceSession.setPassword(viewPassword);
                        }
                        if (!isRetrying() && !isApConnecting()) {
                            if (wifiApInfo != null && wifiPassword != null) {
                                deviceSession.setWifiInfo(wifiApInfo, wifiPassword.getBytes());
                            } else {
                                updateDatabase();
                            }
                        }
                    } else {
                        logMessage = "Set view password failure";
                    }
                    break;
                // Wi-Fi AP list: a 4-byte count followed by fixed-size records
                case 28: {
                    // The count is read only when at least four bytes arrived, so a missing or
                    // short payload gives 0 and leaves the list empty.
                    int wifiApCount = (data != null && data.length >= 4) ? ByteUtil.readInt(data, 0) : 0;
                    int apLen = NameRecord.getRecordSize();
                    wifiApList.clear();
                    logMessage = "IOCTRL_TYPE_LISTWIFIAP_RESP, count=" + wifiApCount + ", data.length=" + (data == null ? 0 : data.length);
                    // Record i starts at 4 + i * recordSize: 32 SSID bytes, then mode, encryption
                    // type, signal and status at offsets 32 to 35. The minimum of 40 is the 4-byte
                    // count plus one 36-byte record head. The per-index guard stops before reading
                    // past data, so a count larger than the bytes sent yields only the whole
                    // records present.
                    if (wifiApCount > 0 && data.length >= 40) {
                        for (int index = 0; index < wifiApCount; index++) {
                            if (4 + (index * apLen) + 32 + 4 > data.length) {
                                break;
                            }
                            // Only 31 of the 32 SSID bytes are copied into a zero-filled buffer,
                            // so the last byte stays 0 even when the camera fills all 32.
                            byte[] ssidBytes = new byte[32];
                            Arrays.fill(ssidBytes, (byte) 0x00);
                            System.arraycopy(data, 4 + (index * apLen), ssidBytes, 0, 31);
                            byte mode = data[4 + (index * apLen) + 32];
                            byte enctype = data[4 + (index * apLen) + 32 + 1];
                            byte signal = data[4 + (index * apLen) + 32 + 2];
                            byte status = data[4 + (index * apLen) + 32 + 3];
                            wifiApList.add(new NameRecord(ssidBytes, mode, enctype, signal, status));
                        }
                    }
                    // The list reply ends any waiting: the overlay and countdown are cleared
                    // before the next screen opens.
                    hideProgress();
                    stopCountDown();
                    // Outdoor modes 35 to 38 try to finish now, which still needs all three flags.
                    // Other modes show the found-device screen and pass the soft-AP SSID under the
                    // "DID" key.
                    switch (FragmentActivityWizard.wizardMode) {
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            updateDatabase();
                            break;
                        default:
                            if (deviceSession != null && !isApConnecting() && !isRetrying()) {
                                showFoundDevicesFragment(ssid);
                            }
                            break;
                    }
                    break;
                }
                // Wi-Fi settings applied
                case 30:
                    // wifiSet is marked even when the reply has no bytes, but the next step runs
                    // only when data is present. The first byte is logged as an unsigned value.
                    // With isRetrying and isApConnecting both false, that next step is
                    // updateDatabase.
                    logMessage = "SETWIFI_RESP";
                    wifiSet = true;
                    if (data != null) {
                        Log.v(TAG, "ioCtrlHandler, IOCTRL_TYPE_SETWIFI_RESP result:" + (0xFF & data[0]));
                        if (isRetrying() || isApConnecting()) {
                            showSaveSuccessThenSave();
                        } else {
                            updateDatabase();
                        }
                    }
                    break;
                // admin password set
                case 50:
                    // Same success rule as reply 22, a first byte of 0. Only the flag changes
                    // here; completion is judged by the action-18 timer and by updateDatabase.
                    if (data != null && data[0] == 0) {
                        logMessage = "Set admin password success";
                        adminPasswordSet = true;
                    } else {
                        logMessage = "Set admin password failure";
                    }
                    break;
                case 5001:
                    logMessage = "ioCtrlHandler, CONN_INFO_CONNECTING";
                    break;
                // Session is up. Mode 38 first hides its overlay, then, like 35 to 37, stops the
                // countdown and shows the connected dialog, whose Next button opens the password
                // screen. The default flow opens the password screen directly only when
                // enhance_password_rule is set.
                case 5099:
                    logMessage = "Connected, fetching WiFi list";
                    if (device != null) {
                        switch (FragmentActivityWizard.wizardMode) {
                            case 38:
                                hideProgress();
                                // fall through
                            case 35:
                            case 36:
                            case 37:
                                stopCountDown();
                                showConnectedDialog(device.getDeviceId());
                                break;
                            default:
                                if (getResources().getBoolean(R.bool.enhance_password_rule)) {
                                    showSetupPasswordFragment(device.getDeviceId());
                                }
                                break;
                        }
                        device.setConnected(true);
                        // The camera's AP list (reply 28) feeds the Wi-Fi choice of every mode.
                        device.sendIoCtrlBytes(27, new byte[4]);
                    }
                    break;
                // wrong DID or wrong password
                case 5003:
                case 5004:
                    // Wrong DID (5003) or wrong password (5004). Since isRetrying returns false,
                    // the else branch always runs. It uses the CharSequence overload of
                    // showAlertDialog, whose OK returns to the add-device or sensor screen for the
                    // current prefix. Mode 38 hides its search overlay first.
                    if (FragmentActivityWizard.wizardMode == 38) {
                        hideProgress();
                    }
                    if (isRetrying()) {
                        int mode = FragmentActivityWizard.wizardMode;
                        if (mode != 35 && mode != 36 && mode != 37) {
                            showAlertDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_pwd).toString());
                        } else {
                            showSetupFailedDialog();
                        }
                    } else {
                        showAlertDialog(getText(R.string.tips), getText(msg.what == 5003
                                ? R.string.info_connect_wrong_did
                                : R.string.info_connect_wrong_pwd));
                    }
                    break;
                // connection failed
                case 5005:
                    // The session is marked disconnected before the alert. Mode 38 also hides the
                    // overlay it showed during its search.
                    if (device != null) {
                        device.setDisconnected(true);
                    }
                    if (FragmentActivityWizard.wizardMode == 38) {
                        hideProgress();
                    }
                    showAlertDialog(getText(R.string.tips), getText(R.string.info_connect_fail));
                    break;
                // Session closed: logged as a warning, with the DID when a device came with the
                // message, then the same alert as other failures.
                case 5006:
                    if (device != null) {
                        logMessage = "ioCtrlHandler, " + device.getDeviceId() + " CONN_INFO_SESSION_CLOSED";
                    } else {
                        logMessage = "ioCtrlHandler, CONN_INFO_SESSION_CLOSED";
                    }
                    Log.w(TAG, logMessage);
                    showAlertDialog(getText(R.string.tips), getText(R.string.info_session_closed));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles network and search events: Wi-Fi turned on or failing (1001, 1002), soft-AP rescans
     * (1006), the start of the LAN search once the camera's AP is joined (1003), timeouts (15,
     * 1005) and an empty LAN search (16).
     */
    @SuppressLint("HandlerLeak")
    private Handler wizardHandler = new Handler() {
        // Callback for the search started by message 1003. Its list work is posted back onto
        // wizardHandler so dialogs and fragments are built on the handler's thread; stopCountDown
        // already posts itself to the UI thread.
        final SearchDID.searchLANCallback searchLanCallback = new SearchDID.searchLANCallback() {

            @Override
            public void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> devicesList) {
                stopCountDown();
                Log.d(TAG, "On search Lan callback, list length:" + devicesList.size());
                wizardHandler.post(() -> {
                    // Three outcomes by result count: none exits with a tip, several open a
                    // picker, and exactly one connects or hands off without asking.
                    if (devicesList.size() < 1) {
                        showTipThenExit(R.string.tips_setting_wizard_cancel_by_no_match_device);
                        Log.w(TAG, "Handler, SEARCH_DID not found result size:" + devicesList.size());
                    } else if (devicesList.size() > 1) {
                        searchResults.clear();
                        AlertDialog devList = new AlertDialog.Builder(context, 3).create();
                        devList.setTitle(getText(R.string.title_dlg_search));
                        devList.setIcon(android.R.drawable.ic_menu_more);
                        LayoutInflater inflater = devList.getLayoutInflater();
                        final View searchDevView = inflater.inflate(R.layout.search_dev, null);
                        devList.setView(searchDevView);
                        devList.setCancelable(false);
                        (searchDevView.findViewById(R.id.btn_again)).setVisibility(View.GONE);
                        ListView lstSearchResult = (ListView) searchDevView.findViewById(R.id.lstSearchResult);
                        Button btnCancel = (Button) searchDevView.findViewById(R.id.btn_back);

                        // Final alias so the list and button lambdas below can dismiss the dialog.
                        final AlertDialog dialog = devList;
                        // DIDs already saved are dropped. Remaining ones are kept when they match
                        // camera_did_filter and no device_blacklist prefix, or always when
                        // ActivityMain.showConnectFailInfo is set.
                        for (SearchLAN_Result searchResult : devicesList) {
                            // Matching against saved cameras here is case-sensitive, while the
                            // single-result branch below compares IDs ignoring case.
                            boolean hasMatch = false;
                            for (CameraDevice camera : DeviceManager.getInstance(context).getCameras()) {
                                String id = camera.getDeviceId();
                                hasMatch = searchResult.getDevId().equals(id);
                                if (hasMatch) {
                                    Log.d("did match", searchResult.getDevId() + " is in contains " + id);
                                    break;
                                }
                            }
                            if (!hasMatch) {
                                String[] arr = getResources().getStringArray(R.array.camera_did_filter);
                                boolean filterMatch = DeviceManager.isValidDidWithPrefix(searchResult.getDevId(), arr);
                                String[] arraySecond = getResources().getStringArray(R.array.device_blacklist);
                                boolean match2 = DeviceManager.startsWithAny(searchResult.getDevId(), arraySecond);
                                if (ActivityMain.showConnectFailInfo || (filterMatch && !match2))
                                    searchResults.add(searchResult);
                            }
                        }
                        // Set after the filtering loop so the first layout already shows the
                        // filtered list; the adapter reads searchResults directly.
                        SearchResultAdapter searchAdapter = new SearchResultAdapter(devList.getLayoutInflater());
                        lstSearchResult.setAdapter(searchAdapter);
                        // The click position indexes searchResults directly because the adapter
                        // shows that list in the same order.
                        lstSearchResult.setOnItemClickListener((arg0, arg1, position, arg3) -> {
                            SearchLAN_Result result = searchResults.get(position);
                            if (result != null) {
                                connectToDevice(result.getDevId());
                            }
                            dialog.dismiss();
                        });

                        // Cancel only hides the overlay and closes the picker; the activity stays
                        // on its current screen.
                        btnCancel.setOnClickListener(arg0 -> {
                            hideProgress();
                            dialog.dismiss();
                        });

                        devList.setOnCancelListener(arg0 -> Log.i(TAG, "btnSearchListener, on calcel listener.....!!!!"));
                        devList.show();
                    } else {
                        boolean hasMatch = false;
                        boolean started = false;
                        // Single result: a DID already saved, compared ignoring case, ends the
                        // wizard with a tip. When no cameras are saved yet, CameraDevice.initPppp
                        // is first called with the pppp_init_params resource.
                        String didValue = devicesList.get(0).getDevId();
                        if (DeviceManager.getInstance(context).getCameras().size() > 0) {
                            for (CameraDevice didMemory : DeviceManager.getInstance(context).getCameras()) {
                                if (didMemory.getDeviceId().equalsIgnoreCase(didValue)) {
                                    showTipThenExit(R.string.tips_same_did);
                                    hasMatch = true;
                                    break;
                                }
                            }
                        } else {
                            String initString = getResources().getString(R.string.pppp_init_params);
                            CameraDevice.initPppp(initString);
                        }
                        if (!hasMatch) {
                            // HD mode connects in place and records whether startConnection
                            // reported a start. ZenreLin mode stores the SSID, DID and default
                            // security password in WebCredentials and hands over to
                            // NewSetupCameraActivity. restoreNetwork is cleared first so onDestroy
                            // does not restore the saved network.
                            if (isHdMode()) {
                                started = connectToDevice(didValue);
                            } else if (isZenreLinMode()) {
                                restoreNetwork = false;
                                JswOmgWebController webCredentials = WebCredentials.getInstance(FragmentActivityWizard.this);
                                webCredentials.setAccountName(ssid);
                                webCredentials.setDeviceId(didValue);
                                webCredentials.setPassword(getString(R.string.device_default_security_psw));
                                Intent intent = new Intent();
                                intent.setClass(FragmentActivityWizard.this, NewSetupCameraActivity.class);
                                FragmentActivityWizard.this.startActivity(intent);
                                FragmentActivityWizard.this.finish();
                            }
                        }
                        Log.d(TAG, "Handler, DID =" + didValue + " size:" + devicesList.size() + " started?" + started);
                        // In mode 38 the overlay from the search is hidden here whenever no
                        // connection was started, whether because of a duplicate, a handoff or
                        // startConnection returning false.
                        if (wizardMode == 38 && !started) {
                            hideProgress();
                        }
                    }
                });
            }

            // Modal tip whose OK cancels the wizard. It is wrapped in runOnUiThread so any thread
            // may call it.
            private void showTipThenExit(int resId) {
                runOnUiThread(() -> {
                    new AlertDialog.Builder(FragmentActivityWizard.this, 3)
                            .setTitle(getText(R.string.tips))
                            .setMessage(getText(resId))
                            .setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (arg0, arg1) -> {
                                setResult(RESULT_CANCELED);
                                finish();
                            })
                            .show();
                });
            }
        };

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // the camera's AP refused its password: no need to wait for the connect timeout
                case 1005:
                    stopCountDown();
                    // fall through
                // connection countdown expired
                case 15:
                    // Both 1005 and an expired countdown end here. The receiver is removed so
                    // later connection broadcasts cannot send 1003, then the no-device screen is
                    // shown.
                    unregisterWifiReceiver();
                    showDevicesNotFoundFragment();
                    break;
                // no device found on the LAN
                case 16:
                    // Sent by startSearchCamera when its 2-second search found nothing. Only modes
                    // 35 to 37 show the failure dialog; other modes just lose the overlay.
                    hideProgress();
                    switch (wizardMode) {
                        case 35:
                        case 36:
                        case 37:
                            showSetupFailedDialog();
                            break;
                        default:
                            break;
                    }
                    break;
                // Wi-Fi turned on
                case 1001:
                    // Sent by turnOnWifi 5 s after Wi-Fi came on. The blocking dialog is closed
                    // and onResume is called directly to rerun the network checks; wizardShown
                    // stops it from rebuilding an entry screen already shown.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    onResume();
                    // fall through: rescan the soft AP as well
                case 1006:
                    wifiHelper.scanSoftAp(wifiPrefix);
                    break;
                // Wi-Fi could not be turned on
                case 1002:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Wi-Fi stayed off. The non-cancelable dialog's only button cancels the
                    // wizard.
                    AlertDialog dialogError = new AlertDialog.Builder(FragmentActivityWizard.this, 3)
                            .setMessage(R.string.tips_turn_on_wifi_failure)
                            .setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (di, arg1) -> {
                                setResult(RESULT_CANCELED);
                                finish();
                            })
                            .create();
                    dialogError.setCancelable(false);
                    dialogError.show();
                    break;
                // connected to the device's access point
                case 1003:
                    // Sent by startDeviceSearch and, 1 s after joining the AP, by
                    // WifiStateReceiver. The search runs on a new thread and reports to
                    // searchLanCallback above.
                    Log.d(TAG, "wizardHandler, device connected start search DID");
                    new Thread(() -> SearchDID.geInstance(context).searchLAN(3, lanSearchUnencrypted, lanSearchEncrypt, searchLanCallback, true)).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Empty: the wizard does not use images.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, Object o) {

    }

    /**
     * Repackages a progress event as an ioCtrlHandler message so it is handled on the handler's
     * thread; param1 and param2 travel as arg1 and arg2.
     */
    @Override
    public void onProgress(int what, Object o, int param1, int param2) {
        Message msg = ioCtrlHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = param1;
        msg.arg2 = param2;
        msg.obj = o;
        ioCtrlHandler.sendMessage(msg);
    }

    /**
     * Same for data replies. A non-null payload goes into a bundle under "data", the key
     * handleMessage reads. With no payload there is no bundle entry and the handler sees data as
     * null.
     */
    @Override
    public void onData(int what, Object o, byte[] data) {
        Message msg = ioCtrlHandler.obtainMessage();
        msg.what = what;
        msg.obj = o;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        ioCtrlHandler.sendMessage(msg);
    }

    /**
     * Empty: the wizard reacts only to codes delivered through onData and onProgress.
     */
    @Override
    public void onError(int what, Object o, int param1, int param2) {

    }

    /**
     * Finishes once the flags the mode needs are set; otherwise it does nothing, and the next
     * reply calls it again. Modes 35 to 38 need the view, admin and Wi-Fi flags and save with an
     * AP wait of 0. Other modes need the view flag plus a Wi-Fi reply or no chosen Wi-Fi password,
     * and save with wifiSet as the wait flag. Example: default mode, view reply succeeded,
     * wifiPassword null, so it saves at once with wait 0.
     */
    private void updateDatabase() {
        Log.i(TAG, "Update database, bPwd:" + viewPasswordSet + " bWifi:" + wifiSet + " wifi pwd set:" + (wifiPassword != null));
        switch (wizardMode) {
            case 35:
            case 36:
            case 37:
            case 38:
                if (deviceSession != null && viewPasswordSet && adminPasswordSet && wifiSet) {
                    finishWithDevice(deviceSession, false);
                }
                break;
            default:
                if (deviceSession != null && viewPasswordSet && (wifiSet || wifiPassword == null)) {
                    saveDeviceAndFinish();
                }
                break;
        }
    }

    /**
     * Enables Wi-Fi on a worker thread and polls its state every 100 ms up to 100 times, about 10
     * s. The blocking progress dialog stays up until message 1001 or 1002 closes it.
     */
    private void turnOnWifi() {
        progressDialog = ProgressDialog.show(FragmentActivityWizard.this, getString(R.string.tips_turn_on_wifi), getString(R.string.tips_wait_turn_on_wifi));
        new Thread(() -> {
            WifiManager wifiManager = wifiHelper.getWifiManager();
            wifiManager.setWifiEnabled(true);
            int delay = 100;
            while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && delay > 0) {
                try {
                    Thread.currentThread();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // delay becomes 0 and then -1 after the decrement below, so the loop exits on
                    // the next check.
                    delay = 0;
                }
                delay--;
            }
            // Wi-Fi still off after the wait is a failure (1002); otherwise 1001 follows 5 s later
            // to rerun the entry checks and rescan.
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                wizardHandler.sendEmptyMessage(1002);
            } else {
                wizardHandler.sendEmptyMessageDelayed(1001, 5000);
            }
        }).start();
    }

    /**
     * Static accessors, so other classes can read this run's SSID, mode and AP list without a
     * reference to the activity.
     */
    public static String getSsid() {
        return ssid;
    }

    public static int getWizardMode() {
        return wizardMode;
    }

    public static ArrayList<NameRecord> getWifiApList() {
        return wifiApList;
    }

    /**
     * Request code 1 routes the result to onActivityResult. onCreate calls this first, so the BLE
     * wizard is the first screen on launch.
     */
    private void startBleWizard() {
        Intent intent = new Intent(FragmentActivityWizard.this, BleDeviceWizardActivity.class);
        startActivityForResult(intent, 1);
    }

    private void startSuperSonicSetup() {
        showSuperSonicDevicesFragment();
    }

    /**
     * Reverses showProgress: transparent background, animation stopped, text and image hidden.
     * Like showProgress, it does nothing while progressAnimation is null.
     */
    final void hideProgress() {
        if (progressAnimation != null) {
            debugLayout.setBackgroundColor(0x00000000);
            progressAnimation.stop();
            debugText.setVisibility(View.INVISIBLE);
            progressImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * WifiStateReceiver acts only on the network-state and supplicant-state actions; the other two
     * reach it and are ignored.
     */
    private void initIntentFilter() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    }

    /**
     * A new receiver is made each time, so connectNotified starts false for every join attempt.
     */
    private void registerWifiReceiver() {
        wifiStateReceiver = new WifiStateReceiver();
        context.registerReceiver(wifiStateReceiver, intentFilter);
    }

    private void startLanSearch() {
        searchLanWithAdapter(null);
    }

    /**
     * Gives the LAN search 2 seconds, then acts on whatever searchResults holds: several DIDs open
     * the picker, one is connected directly, and none sends 16. Results that arrive later are only
     * added to the list.
     */
    private void startSearchCamera() {
        showProgress(getString(R.string.setting_wizard_searching_for_camera));
        startLanSearch();
        CountDownTimer ctimer = new CountDownTimer(2 * 1000, 1000) {
            @Override
            public void onFinish() {
                hideProgress();
                if (searchResults.size() > 0) {
                    if (searchResults.size() > 1) {
                        showDeviceListDialog();
                    } else {
                        showProgress(getString(R.string.tips_setting_wizard_connecting_to_device));
                        connectToDevice(searchResults.get(0).getDevId());
                    }
                } else {
                    wizardHandler.sendEmptyMessage(16);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        ctimer.start();
        countDownTimer = ctimer;
    }

    /**
     * Tries three ways in turn. It uses an existing scan list, else one immediate soft-AP rescan,
     * else a rescan every second for 11 s with a countdown starting at 10. The first tick that
     * finds a matching AP cancels the timer; if none appears, message 15 shows the no-device
     * screen.
     */
    private void searchWifiDevices() {
        int count;
        List<ScanResult> scanResultList = wifiHelper.getScanResultList();
        if (scanResultList.size() > 0) {
            showSearchDevicesFragment();
        } else {
            count = wifiHelper.scanSoftAp(wifiPrefix);
            Log.w(TAG, "searchWiFiDevices, scan result list not found. rescan soft ap:" + count + " filter=" + wifiPrefix);
            if (count > 0) {
                showSearchDevicesFragment();
            } else {
                showProgress(getString(R.string.setting_wizard_searching_for_camera));
                CountDownTimer timer = new CountDownTimer(11 * 1000, 1000) {
                    int sec = 10;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(sec));
                        sec--;
                        int scanResult = wifiHelper.scanSoftAp(wifiPrefix);
                        Log.w(TAG, "searchDevices, rescan soft ap:" + scanResult + " countdown=" + sec);
                        if (scanResult > 0) {
                            hideProgress();
                            showSearchDevicesFragment();
                            this.cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                        countdownText.setText("");
                        wizardHandler.sendEmptyMessage(15);
                    }
                };
                timer.start();
                countDownTimer = timer;
            }
        }
    }

    /**
     * Used when the phone is already on a camera AP (action 12) or for mode 38 (action 5). It
     * records the connected SSID, starts the LAN search through 1003 and allows 30 s, counting
     * down from 29, before message 15 reports no device.
     */
    private void startDeviceSearch() {
        ssid = wifiHelper.getConnectedSsid();
        showProgress(getString(R.string.setting_wizard_searching_for_camera));
        wizardHandler.sendEmptyMessage(1003);
        CountDownTimer timer = new CountDownTimer(30 * 1000, 1000) {
            int sec = 29;

            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(String.valueOf(sec));
                sec--;
            }

            @Override
            public void onFinish() {
                countdownText.setText("");
                wizardHandler.sendEmptyMessage(15);
            }
        };
        timer.start();
        countDownTimer = timer;
    }

    /**
     * Sends the factory password as the old one. Nothing is sent without a session or a chosen
     * view password.
     */
    private void sendViewPasswordToDevice() {
        if (deviceSession != null && viewPassword != null) {
            deviceSession.setViewPassword(devicePassword.getBytes(), viewPassword.getBytes());
        }
    }

    /**
     * Picker for startSearchCamera's results. Again reruns the search into the same list and
     * refreshes this adapter, and Back ends the activity.
     */
    private void showDeviceListDialog() {
        AlertDialog deviceListDialog = new AlertDialog.Builder(context, 5).create();
        final LayoutInflater factory = deviceListDialog.getLayoutInflater();
        final View searchDeviceView = factory.inflate(R.layout.search_dev, null);
        deviceListDialog.setView(searchDeviceView);
        ListView lstSearchResult = (ListView) searchDeviceView.findViewById(R.id.lstSearchResult);
        Button btnAgain = (Button) searchDeviceView.findViewById(R.id.btn_again);
        Button btnBack = (Button) searchDeviceView.findViewById(R.id.btn_back);
        final SearchResultAdapter searchAdapter = new SearchResultAdapter(factory);
        lstSearchResult.setAdapter(searchAdapter);
        lstSearchResult.setOnItemClickListener((av, v, index, arg) -> {
            SearchLAN_Result result = searchResults.get(index);
            if (result != null) {
                showProgress(getString(R.string.tips_setting_wizard_connecting_to_device));
                connectToDevice(result.getDevId());
                // The returned timer is stored so stopCountDown can cancel it when a reply or
                // alert arrives.
                countDownTimer = new WizardCountdownTimer(this, 10 * 1000, 1000).start();
            }
            deviceListDialog.dismiss();
        });

        btnAgain.setOnClickListener(v -> searchLanWithAdapter(searchAdapter));

        btnBack.setOnClickListener(v -> {
            deviceListDialog.dismiss();
            finish();
        });

        deviceListDialog.setOnCancelListener(arg0 -> Log.i(TAG, "btnSearchListener, on calcel listener.....!!!!"));

        deviceListDialog.show();
        deviceListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * The null check runs on the calling thread and the cancel on the UI thread, so any thread may
     * call this. The countdown text is cleared as well.
     */
    private void stopCountDown() {
        if (countDownTimer == null) return;
        runOnUiThread(() -> {
            countDownTimer.cancel();
            countDownTimer = null;
            if (countdownText != null) countdownText.setText("");
        });
    }

    /**
     * Like every show...Fragment method here, it builds a new fragment only when the last one is
     * missing or not added, replaces main_container under a fixed tag, and catches
     * IllegalStateException, which commit throws once the activity state is saved.
     */
    private void showAddDevicesFragment() {
        if (addDevicesFragment == null || !addDevicesFragment.isAdded()) {
            try {
                addDevicesFragment = new AddDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addDevicesFragment, "addDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showOutdoorCameraFragment() {
        if (outdoorCameraFragment == null || !outdoorCameraFragment.isAdded()) {
            try {
                outdoorCameraFragment = new CameraSetupWizardFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, outdoorCameraFragment, "addOutdoorCamera");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showSensorDevicesFragment() {
        if (sensorDevicesFragment == null || !sensorDevicesFragment.isAdded()) {
            try {
                sensorDevicesFragment = new FirstGuideWizardFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, sensorDevicesFragment, "addSensorDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showSuperSonicDevicesFragment() {
        if (superSonicDevicesFragment == null || !superSonicDevicesFragment.isAdded()) {
            try {
                superSonicDevicesFragment = new WifiScanFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, superSonicDevicesFragment, "addSuperSonicDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached through message 15, from any expired countdown or from an AP authentication failure
     * (1005).
     */
    private void showDevicesNotFoundFragment() {
        if (devicesNotFoundFragment == null || !devicesNotFoundFragment.isAdded()) {
            try {
                devicesNotFoundFragment = new NoDeviceFoundFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, devicesNotFoundFragment, "DevicesNotFound");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showDevicesMenuFragment() {
        if (devicesMenuFragment == null || !devicesMenuFragment.isAdded()) {
            try {
                devicesMenuFragment = new AddCameraMenuFragment2();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, devicesMenuFragment, "addDevicesMenu");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showOutdoorCameraResetFragment() {
        if (outdoorCameraResetFragment == null || !outdoorCameraResetFragment.isAdded()) {
            try {
                outdoorCameraResetFragment = new ResetCameraSlipFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, outdoorCameraResetFragment, "OutdoorCameraReset");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showSearchDevicesFragment() {
        if (searchDevicesFragment == null || !searchDevicesFragment.isAdded()) {
            try {
                searchDevicesFragment = new SearchDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, searchDevicesFragment, "searchDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opened by showSaveSuccessDialog 3 s after the passwords were saved.
     */
    private void showSetupWifiFragment() {
        if (setupDeviceWifiFragment == null || !setupDeviceWifiFragment.isAdded()) {
            try {
                setupDeviceWifiFragment = new WifiSetupFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, setupDeviceWifiFragment, "setupDeviceWiFi");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 0: onActivityResult ends the wizard on cancel or forwards an OK result as
     * RESULT_FIRST_USER with the settings screen's intent.
     */
    private void openSettingActivity() {
        Intent intent = new Intent(FragmentActivityWizard.this, ActivitySetting.class);
        startActivityForResult(intent, 0);
        Log.d(TAG, "fragmentCallBack ADD_EXIST_DEVICES");
    }

    /**
     * Also clears the overlay text. Exceptions from unregisterReceiver are logged, and the field
     * then keeps its value.
     */
    private void unregisterWifiReceiver() {
        debugText.setText("");
        if (wifiStateReceiver != null) {
            try {
                context.unregisterReceiver(wifiStateReceiver);
                wifiStateReceiver = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, "unRegisterSsidReceiver IllegalStateException:" + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "unRegisterSsidReceiver Exception:" + e.toString());
            }
        }
    }

    /**
     * Default-mode finish: the AP-wait flag is true only when Wi-Fi settings were applied.
     */
    private void saveDeviceAndFinish() {
        finishWithDevice(deviceSession, wifiSet);
    }

    /**
     * Used by the String overload of showAlertDialog to restart a mode from its first screen.
     */
    private void startHdSetup() {
        setWizardMode("HD-", 31);
    }

    private void startZenreLinSetup() {
        setWizardMode("ZenreLin-", 32);
    }

    private void showBatCameraKitFragment() {
        if (batCameraKitFragment == null || !batCameraKitFragment.isAdded()) {
            try {
                batCameraKitFragment = new AddCameraMenuFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, batCameraKitFragment, "addBatCameraKit");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showBatCameraTipsFragment() {
        if (batCameraTipsFragment == null || !batCameraTipsFragment.isAdded()) {
            try {
                batCameraTipsFragment = new SetupBatteryTipsFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, batCameraTipsFragment, "addBatCameraTips");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request 0 is the settings screen and request 1 the BLE wizard. A BLE OK passes on its device
     * id with an AP wait of 20 and the send-token flag, and a BLE RESULT_FIRST_USER opens
     * settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode == RESULT_OK) {
                setResult(RESULT_FIRST_USER, intent);
                finish();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Falls back to -1 when the BLE wizard sent no id.
                long P2PDev_id = intent.getLongExtra("P2PDev_id", -1);
                Intent result = new Intent();
                result.putExtra("P2PDev_id", P2PDev_id);
                result.putExtra(getString(R.string.extra_wait_ap_connected_time), 20);
                result.putExtra(getString(R.string.extra_send_token), true);
                setResult(RESULT_OK, result);
                finish();
            } else if (resultCode == RESULT_FIRST_USER) {
                openSettingActivity();
            }
            // Any other result (no doorbell set up) leaves the wizard on its camera-type menu, so
            // the Wi-Fi, LAN and QR paths stay open.
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_main);
        context = this;
        // The static choices of an earlier run must not leak into this one.
        wifiApInfo = null;
        wifiPassword = null;
        viewPassword = null;
        // Defaults come from resources so each build can set its own AP password, device password
        // and search options.
        wifiHelper = new WifiHelper(getApplicationContext());
        apPassword = getString(R.string.device_default_wifi_direct_ap_psw);
        devicePassword = getString(R.string.device_default_security_psw);
        lanSearchUnencrypted = getResources().getBoolean(R.bool.lan_search_unencrypted);
        lanSearchEncrypt = getResources().getBoolean(R.bool.lan_search_encrypt);
        initIntentFilter();
        FrameLayout mainContainer = (FrameLayout) findViewById(R.id.main_container);
        debugLayout = (RelativeLayout) findViewById(R.id.wizard_debug_layout);
        debugText = (TextView) findViewById(R.id.wizard_debug);
        countdownText = (TextView) findViewById(R.id.wizard_countdown);
        progressImage = (ImageView) findViewById(R.id.wizard_progress_dialog);
        // The progress image must carry an AnimationDrawable, because showProgress and
        // hideProgress rely on this field.
        progressAnimation = (AnimationDrawable) progressImage.getDrawable();
        countdownText.setText("");
        progressImage.setVisibility(View.INVISIBLE);
        debugText.setVisibility(View.INVISIBLE);
        fragmentManager = getSupportFragmentManager();
        // onResume runs the network checks whenever this activity is back in front.
        startBleWizard();
    }

    /**
     * Tears down in order: receiver, timer, camera listeners and session, then the HD soft-AP
     * profile, then the saved network.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterWifiReceiver();
        stopCountDown();
        if (deviceSession != null) {
            deviceSession.removeDataListener(this);
            deviceSession.removeImageCallback(this);
            deviceSession.setDisconnected(true);
        }
        // Only an HD soft AP whose name starts with the prefix and still shows up in a scan is
        // forgotten.
        if (isHdMode() && ssid != null && ssid.startsWith(wifiPrefix)) {
            if (wifiHelper.scanSoftAp(ssid) > 0) {
                wifiHelper.forgetNetwork(ssid);
            }
        }
        // isApConnecting returns false, so only restoreNetwork decides whether the network saved
        // in onResume is restored.
        if (restoreNetwork && !isApConnecting()) {
            if (wifiHelper.restoreNetworkStatus(netId)) {
                netId = -1;
            }
        }
    }

    /**
     * Runs the entry checks once per run, guarded by wizardShown. With Wi-Fi off it turns Wi-Fi on
     * and returns here through message 1001. Otherwise it saves the current network, then asks for
     * location, mobile-data or smart-switch settings as needed before showing the entry screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (wizardShown) return;
        if (this.wifiHelper.isWifiEnabled()) {
            netId = wifiHelper.saveNetworkStatus(new String[]{"HD-", "ZenreLin-"});
            // && binds tighter than ||, so an unknown SSID shows the location dialog even when
            // check_location_switch is false.
            if (getResources().getBoolean(R.bool.check_location_switch) && !this.wifiHelper.isLocationEnabled() || this.wifiHelper.isUnknownSsid()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, 3);
                builder.setMessage(R.string.tips_gps_enable_for_getssid);
                builder.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                builder.setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> finish());
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                boolean autoNetEnabled = WifiHelper.isWifiWatchdogEnabled(getApplicationContext());
                boolean dataConnected = WifiHelper.isMobileDataConnected(getApplicationContext());
                String checkSwitchName = this.wifiHelper.getWatchdogConnectivityCheck();
                Log.i(TAG, "Switch name =" + checkSwitchName + ", Poor network avoidance=" + autoNetEnabled + " mobile data enabled=" + dataConnected);
                // With mobile data on and check_smart_network_switch set, a phone with the
                // watchdog enabled is sent to Wi-Fi settings, and an unknown switch name leads to
                // data-usage settings. If neither applies, no dialog or entry is shown. Without
                // that check, the mobile-data dialog has no intent, and its Go button then acts as
                // Next into the entry.
                if (dataConnected) {
                    if (getResources().getBoolean(R.bool.check_smart_network_switch)) {
                        if (autoNetEnabled) {
                            showWizardDialog(R.layout.setting_wizard_dis_auto_net_sw, WifiHelper.createWifiSettingsIntent(getApplicationContext()));
                        } else if (checkSwitchName.equals(WifiHelper.unknownText)) {
                            showWizardDialog(R.layout.setting_wizard_dis_mobile_data, WifiHelper.createDataUsageIntent(getApplicationContext()));
                        }
                    } else {
                        showWizardDialog(R.layout.setting_wizard_dis_mobile_data, null);
                    }
                } else {
                    this.showWizardEntry();
                }
            }
        } else {
            turnOnWifi();
        }
    }

    /**
     * True only when both password replies succeeded; Wi-Fi is not part of this check.
     */
    protected boolean isSetupComplete() {
        return viewPasswordSet && adminPasswordSet;
    }

    public List<ScanResult> getScanResults() {
        return this.wifiHelper.getScanResultList();
    }

    /**
     * True for either camera prefix, whatever the current mode.
     */
    public boolean isCameraSsid() {
        return this.wifiHelper.getConnectedSsid().startsWith("HD-") || this.wifiHelper.getConnectedSsid().startsWith("ZenreLin-");
    }

    public boolean isHdMode() {
        return this.wifiPrefix.equals("HD-");
    }

    public boolean isZenreLinMode() {
        return this.wifiPrefix.equals("ZenreLin-");
    }

    /**
     * Outdoor failure dialog. The layout is set after show() and the buttons are looked up only
     * then. Reset opens the reset guide, manual connect opens settings with request code 0, and
     * the title's top-right button cancels the wizard while the top-left one is hidden.
     */
    protected void showSetupFailedDialog() {
        hideProgress();
        final AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar).create();
        dialog.show();
        dialog.setContentView(R.layout.wizard_outdoor_cam_setup_failed);
        dialog.setCancelable(false);
        Button wizardBtnReset = (Button) dialog.findViewById(R.id.wizardBtnReset);
        Button wizardBtnConnManual = (Button) dialog.findViewById(R.id.wizardBtnConnManual);
        View title = dialog.findViewById(R.id.wizardTitle);
        title.findViewById(R.id.wizardTopLeftBtn).setVisibility(View.INVISIBLE);
        ImageView wizardTopLeftBtn = (ImageView) title.findViewById(R.id.wizardTopRightBtn);
        wizardBtnReset.setOnClickListener(v -> {
            showOutdoorCameraResetFragment();
            dialog.dismiss();
        });

        wizardBtnConnManual.setOnClickListener(v -> {
            Intent intent = new Intent(FragmentActivityWizard.this, ActivitySetting.class);
            startActivityForResult(intent, 0);
            dialog.dismiss();
        });

        wizardTopLeftBtn.setOnClickListener(v -> {
            dialog.dismiss();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Shown after both passwords succeed (action 18). It moves on to the Wi-Fi screen after 3 s
     * through wizardHandler.
     */
    protected void showSaveSuccessDialog() {
        final AlertDialog successDialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth).create();
        successDialog.show();
        successDialog.setContentView(R.layout.wizard_setup_save_success_dialog);
        successDialog.setCancelable(false);
        wizardHandler.postDelayed(() -> {
            successDialog.dismiss();
            showSetupWifiFragment();
        }, 3000);
    }

    /**
     * Variant for the Wi-Fi reply. After 3 s on the main looper it closes the dialog if still
     * showing and calls updateDatabase.
     */
    protected void showSaveSuccessThenSave() {
        final AlertDialog successDialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth).create();
        successDialog.show();
        successDialog.setContentView(R.layout.wizard_setup_save_success_dialog);
        successDialog.setCancelable(false);
        new Handler(context.getMainLooper()).postDelayed(() -> {
            if (successDialog.isShowing()) {
                successDialog.dismiss();
            }
            updateDatabase();
        }, 3000);
    }

    protected void showWizardEntry() {
        // Set before any screen opens, so onResume cannot run the entry a second time;
        // show_wizard_menu chooses between the type menu and the HD flow.
        wizardShown = true;
        if (getResources().getBoolean(R.bool.show_wizard_menu)) {
            showDevicesMenuFragment();
        } else {
            startHdSetup();
        }
    }

    /**
     * The flags are cleared only when a new fragment is built, so replies to the passwords entered
     * there decide completion.
     */
    private void showSetupPasswordFragment(String did) {
        if (setupDevicePasswordFragment == null || !setupDevicePasswordFragment.isAdded()) {
            viewPasswordSet = false;
            adminPasswordSet = false;
            try {
                Bundle bundle = new Bundle();
                bundle.putString("DID", did);
                setupDevicePasswordFragment = new SetupPasswordFragment();
                setupDevicePasswordFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, setupDevicePasswordFragment, "setupDevicePassword");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The SSID, not a device id, is passed under the "DID" key.
     */
    private void showFoundDevicesFragment(String ssid) {
        if (foundDevicesFragment == null || !foundDevicesFragment.isAdded()) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("DID", ssid);
                foundDevicesFragment = new FoundDeviceFragment();
                foundDevicesFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, foundDevicesFragment, "foundDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh session on each call and stores it in deviceSession. It logs in with the
     * factory password, registers this activity for images and data, enables parallel connect and
     * returns what startConnection(0) reports.
     */
    private boolean connectToDevice(String did) {
        String message = (wizardMode == 38) ? did : (ssid + " DID:" + did);
        debugText.setText("Start connect to " + message);
        deviceSession = new CameraDevice(context);
        deviceSession.setDeviceUid(did);
        deviceSession.setPassword(devicePassword);
        // Mode 38 needs a DID with at least one dash: for example "AAA-000001-BBB" gives
        // "HD-000001". Other modes use the soft-AP SSID.
        deviceSession.setCameraName((wizardMode == 38) ? "HD-" + did.split("-")[1] : ssid);
        deviceSession.startConnect();
        deviceSession.addImageListener(this);
        deviceSession.addDataListener(this);
        CameraDevice.setParallelConnect(true);
        return deviceSession.startConnection(0);
    }

    /**
     * Fullscreen dialog whose three buttons are each optional in the layout. Go opens the intent,
     * or with a null intent is labelled Next and shows the entry. Back and Cancel end the
     * activity, and every click closes the dialog.
     */
    private void showWizardDialog(int layoutResId, final Intent intent) {
        final AlertDialog dialog = DialogHelper.showFullscreenDialog(context, layoutResId);
        dialog.setCancelable(false);

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.btnWizardGoSettings:
                    if (intent == null) {
                        showWizardEntry();
                    } else {
                        startActivity(intent);
                    }
                    break;
                case R.id.btnWizardBack:
                case R.id.btnWizardCancel:
                    finish();
                    break;
            }
            dialog.dismiss();
        };

        Button btnGo = (Button) dialog.findViewById(R.id.btnWizardGoSettings);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnWizardCancel);
        ImageButton btnBack = (ImageButton) dialog.findViewById(R.id.btnWizardBack);
        if (btnGo != null) {
            if (intent == null) btnGo.setText(R.string.btn_next);
            btnGo.setOnClickListener(listener);
        }
        if (btnCancel != null) btnCancel.setOnClickListener(listener);
        if (btnBack != null) btnBack.setOnClickListener(listener);
    }

    /**
     * Title-bar helper for screens with a wizardTitle view. A null parent or missing title does
     * nothing, a titleResId of 0 or less keeps the current text, and each side button is hidden
     * when its listener is null.
     */
    public void setTitleButtons(View parent,int titleResId, View.OnClickListener clickListener, View.OnClickListener onRightClickListener) {
        View title = (parent != null) ? parent.findViewById(R.id.wizardTitle) : null;
        if (title != null) {
            ImageView btnLeft = (ImageView) title.findViewById(R.id.wizardTopLeftBtn);
            ImageView btnRight = (ImageView) title.findViewById(R.id.wizardTopRightBtn);
            TextView topTitle = (TextView) title.findViewById(R.id.wizardTopTitle);
            if (topTitle != null && titleResId > 0) {
                topTitle.setText(getString(titleResId));
            }
            if (btnLeft != null) {
                btnLeft.setOnClickListener(clickListener);
                btnLeft.setVisibility((clickListener == null) ? View.INVISIBLE : View.VISIBLE);
            }
            if (btnRight != null) {
                btnRight.setOnClickListener(onRightClickListener);
                btnRight.setVisibility((onRightClickListener != null) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void setWizardMode(String modeName, int mode) {
        wifiPrefix = modeName;
        // The scan is started with the new prefix before the mode's screen opens. Modes other than
        // 31, 32 and 35 to 37, such as 38, only update state.
        wifiHelper.scanSoftAp(wifiPrefix);
        wizardMode = mode;
        switch (mode) {
            case 31:
                showAddDevicesFragment();
                break;
            case 32:
                showSensorDevicesFragment();
                break;
            case 35:
            case 36:
            case 37:
                showOutdoorCameraFragment();
                break;
            default:
                break;
        }
    }

    /**
     * The boolean is passed on unchanged as the AP-wait flag.
     */
    private void finishWithDevice(CameraDevice deviceSession, boolean b) {
        // The stored name is the one set with setCameraName: the name typed in the password screen
        // (action 18), else the soft-AP SSID or "HD-" name given on connecting.
        finishWithResult(deviceSession.getName(), deviceSession.getDeviceId(), deviceSession.getPassword(), b);
    }

    /**
     * Stores the device through CameraDatabase.addDeviceIfAbsent and returns the id as P2PDev_id.
     * b chooses an extra_wait_ap_connected_time of 100 or 0, and the activity finishes with
     * RESULT_OK.
     */
    private void finishWithResult(String name, String did, String password, boolean b) {
        long id = CameraDatabase.addDeviceIfAbsent(context, name, did, password);
        Intent result = new Intent();
        result.putExtra("P2PDev_id", id);
        result.putExtra(getString(R.string.extra_wait_ap_connected_time), b ? 100 : 0);
        setResult(RESULT_OK, result);
        finish();
    }

    private void searchLanWithAdapter(SearchResultAdapter searchAdapter) {
        // Drops DIDs already saved (exact match) while still on the search thread; only the list
        // append and adapter refresh move to the UI thread.
        SearchDID.searchLANCallback callback = (devicesList) -> {
            List<SearchLAN_Result> found = new ArrayList<>();
            for (SearchLAN_Result searchResult : devicesList) {
                boolean hasDevice = false;
                for (CameraDevice device : DeviceManager.getInstance(context).getCameras()) {
                    String deviceId = device.getDeviceId();
                    hasDevice = searchResult.getDevId().equals(deviceId);
                    if (hasDevice) {
                        Log.d(TAG, "did match " + searchResult.getDevId() + " is in contains " + deviceId);
                        break;
                    }
                }
                if (!hasDevice) found.add(searchResult);
            }
            runOnUiThread(() -> {
                searchResults.addAll(found);
                if (searchAdapter != null) {
                    searchAdapter.notifyDataSetChanged();
                }
            });
        };
        // Results are cleared before the thread starts. The callback filters on the search
        // thread, and the list is appended and the adapter refreshed on the UI thread.
        searchResults.clear();
        new Thread(() -> SearchDID.geInstance(context).searchLAN(3, lanSearchUnencrypted, lanSearchEncrypt, callback, true)).start();
    }

    /**
     * Shows the overlay with the message over a black background at about 75% opacity (alpha
     * 0xc0). Does nothing while progressAnimation is null.
     */
    private void showProgress(CharSequence message) {
        if (progressAnimation != null) {
            debugText.setText(message);
            debugLayout.setBackgroundColor(0xc0000000);
            progressAnimation.start();
            debugText.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatch(Bundle bundle) {
        // Action codes come from fragments; 0 and unknown codes are ignored.
        int action = bundle.getInt("action");
        switch (action) {
            case 0:
                break;
            case 1:
                showAddDevicesFragment();
                break;
            case 2:
                openSettingActivity();
                break;
            case 3:
                startSuperSonicSetup();
                break;
            case 4:
                startSearchCamera();
                break;
            case 5:
                // The mode is set before the search, so connectToDevice names the camera from the
                // DID and later replies take the mode-38 paths.
                wizardMode = 38;
                startDeviceSearch();
                break;
            case 11:
                showBatCameraTipsFragment();
                break;
            case 12:
                // If the phone is already on a camera AP the LAN search starts at once; otherwise
                // the wizard looks for soft APs first.
                if (isCameraSsid()) {
                    startDeviceSearch();
                } else {
                    searchWifiDevices();
                }
                break;
            case 13:
                Log.d(TAG, "fragmentCallBack CONNECT_SOFT_AP");
                // index points into the current scan list. A saved profile for the SSID is tried
                // first, else a new connection with the default AP password. The receiver then
                // waits for the join, and a 60 s countdown from 59 ends in message 15.
                int pos = bundle.getInt("index");
                ssid = wifiHelper.getScanResultList().get(pos).SSID;
                if (!wifiHelper.enableSavedNetwork(ssid)) {
                    wifiHelper.connectToNetwork(ssid, apPassword);
                }
                registerWifiReceiver();
                countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                    int sec = 59;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(sec));
                        sec--;
                    }

                    @Override
                    public void onFinish() {
                        countdownText.setText("");
                        wizardHandler.sendEmptyMessage(15);
                    }
                };
                countDownTimer.start();
                break;
            case 14:
                // 5 s watchdog polled every 200 ms that cancels itself once the default-mode
                // finish condition holds. At the end it shows a busy toast only if no view or
                // Wi-Fi reply came and a Wi-Fi password was chosen. It is not stored in
                // countDownTimer, so stopCountDown does not cancel it.
                new CountDownTimer(5 * 1000, 200) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (viewPasswordSet && (wifiSet || wifiPassword == null)) this.cancel();
                    }

                    @Override
                    public void onFinish() {
                        if (viewPasswordSet || wifiSet || wifiPassword == null) return;
                        Toast.makeText(context, getText(R.string.toast_systembusy), Toast.LENGTH_LONG).show();
                    }
                }.start();
                // The password is sent after the watchdog starts, so a fast reply is still seen by
                // its first tick.
                sendViewPasswordToDevice();
                break;
            case 15:
                wifiHelper.scanSoftAp(wifiPrefix);
                if (isHdMode()) {
                    showAddDevicesFragment();
                } else if (isZenreLinMode()) {
                    showSensorDevicesFragment();
                }
                break;
            case 17:
                wizardHandler.sendEmptyMessage(1006);
                break;
            case 18:
                // Sends the new view and admin passwords with the factory password as the old one
                // and keeps the typed name on the session for saving. Three seconds later, both
                // replies having succeeded opens the save-success dialog; otherwise the String
                // alert restarts the mode. Without a session nothing is sent and no timer starts.
                showProgress(getString(R.string.tips_waiting));
                String camName = bundle.getString("camName", "IP Camera");
                viewPassword = bundle.getString("viewPassword");
                String adminPassword = bundle.getString("adminPassword");
                if (deviceSession != null) {
                    if (viewPassword != null) {
                        deviceSession.setViewPassword(devicePassword.getBytes(), viewPassword.getBytes());
                    }
                    if (adminPassword != null) {
                        deviceSession.setAdminPassword(devicePassword.getBytes(), adminPassword.getBytes());
                    }
                    deviceSession.setCameraName(camName);
                    CountDownTimer timer = new CountDownTimer(3 * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            hideProgress();
                            if (isSetupComplete()) {
                                showSaveSuccessDialog();
                            } else {
                                showAlertDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_pwd).toString());
                            }
                        }
                    };
                    timer.start();
                    countDownTimer = timer;
                }
                break;
            case 19:
                // Sends the chosen AP record with the typed password, and reply 30 continues the
                // flow. This needs an existing session.
                String password = bundle.getString("wifiPassword");
                if (password != null) {
                    deviceSession.setWifiInfo(wifiApInfo, password.getBytes());
                }
                break;
            case 20:
                // With turn_off_ap_mode, a fixed record named "SSID" with the default AP password
                // is sent, and wifiSet waits for reply 30, which calls updateDatabase again.
                // Otherwise wifiSet is marked at once. updateDatabase then finishes only if the
                // other required flags are already set.
                if (getResources().getBoolean(R.bool.turn_off_ap_mode)) {
                    wifiApInfo = new NameRecord("SSID".getBytes(), (byte) 0x02, (byte) 0x03, (byte) 0x00, (byte) 0x01);
                    deviceSession.setWifiInfo(wifiApInfo, apPassword.getBytes());
                } else {
                    wifiSet = true;
                }
                updateDatabase();
                break;
            case 31:
            case 35:
            case 36:
            case 37:
                // The action code is used directly as the mode code: 31 and 35 to 37 use the HD
                // prefix, 32 the ZenreLin prefix.
                setWizardMode("HD-", action);
                break;
            case 32:
                setWizardMode("ZenreLin-", action);
                break;
            case 33:
                startBleWizard();
                break;
            case 34:
                showBatCameraKitFragment();
                break;
            case 50:
                String qr = bundle.getString("qrCode");
                // Only a valid DID is saved; the empty code of an answer heard before any code was
                // scanned is dropped. Example: "ABC-123456-XYZ" gives the name "HD-123456".
                if (!CameraDevice.isValidDid(qr)) break;
                // Takes the middle dash-separated part of the scanned DID as the name suffix and
                // saves it with the factory password and an AP wait of 100.
                String name = (qr == null) ? "IPCAMERA" : "HD-" + qr.split("-")[1];
                finishWithResult(name, qr, devicePassword, true);
                break;
            default:
                break;
        }
    }

    protected void showAlertDialog(CharSequence title, String msg) {
        // The countdown is stopped first so its timeout does not also fire after the alert.
        stopCountDown();
        AlertDialog.Builder dlg = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        // This overload takes a String, so callers reach it only by passing
        // getText(...).toString(). Its OK button restarts the whole mode through startHdSetup or
        // startZenreLinSetup.
        dlg.setTitle(title).
                setMessage(msg).
                setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> {
            if (isHdMode()) {
                startHdSetup();
            } else if (isZenreLinMode()) {
                startZenreLinSetup();
            }
        }).
                show();
    }

    /**
     * CharSequence overload. OK returns to the current mode's first screen without restarting the
     * mode, and any exception from show is logged instead of thrown.
     */
    protected void showAlertDialog(CharSequence title, CharSequence message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, 3).
                setTitle(title).
                setMessage(message).
                setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog1, which) -> {
                    if (isHdMode()) {
                        showAddDevicesFragment();
                    } else if (isZenreLinMode()) {
                        showSensorDevicesFragment();
                    }
                });

        try {
            stopCountDown();
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showAlertDialog exception, " + e.toString());
        }
    }

    protected void showConnectedDialog(String did) {
        hideProgress();
        final AlertDialog connectedDialog = DialogHelper.showLargeDialog(context, R.layout.wizard_outdoor_cam_connected);
        TextView tv_did = (TextView) connectedDialog.findViewById(R.id.wizard_connected_text_did);
        Button btn_next = (Button) connectedDialog.findViewById(R.id.wizardOdCamConnConnectedBtnNext);
        // Same naming rule as connectToDevice's mode-38 case, wrapped in single quotes for
        // display; the DID needs at least one dash.
        String name = "'HD-" + did.split("-")[1] + "'";
        tv_did.setText(name);
        btn_next.setOnClickListener(v -> {
            showSetupPasswordFragment(did);
            connectedDialog.dismiss();
        });
    }

    /**
     * Both return false, so every check of them takes the not-connecting, not-retrying branch.
     */
    private boolean isApConnecting() {
        return false;
    }

    private boolean isRetrying() {
        return false;
    }

    /**
     * Reads searchResults directly, so notifyDataSetChanged is enough after the list changes; item
     * ids are simply positions.
     */
    private class SearchResultAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        SearchResultAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int index) {
            return searchResults.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        public final class ViewHolder {
            public TextView didText = null;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            SearchLAN_Result item = (SearchLAN_Result) getItem(pos);
            // A new row is inflated only when no view is offered for reuse; reused rows keep their
            // TextView in the tag.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.search_dev_result, null);
                holder = new ViewHolder();
                holder.didText = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.didText.setText(item.getDevId());
            return convertView;
        }
    }

    /**
     * Watches the soft-AP join started by action 13 and is removed once it reports success.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Guards against a second CONNECTED broadcast that arrives before the unregister takes
         * effect, so 1003 is sent once per receiver.
         */
        boolean connectNotified = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    if (state == NetworkInfo.State.CONNECTED) {
                        String currSsid = wifiHelper.getConnectedSsid();
                        // Connected to some other network: it asks the phone to re-enable the
                        // target's saved profile and waits for the next broadcast.
                        if (!currSsid.equals(ssid)) {
                            Log.w(TAG, currSsid + " Connect failure ip:" + wifiHelper.getIpAddress2());
                            wifiHelper.enableSavedNetwork(ssid);
                            return;
                        }
                        Log.i(TAG, "Is poor network avoidance enabled = " + WifiHelper.isWifiWatchdogEnabled(getApplicationContext()));
                        // The search starts 1 s after the join, and the receiver is removed right
                        // away.
                        if (!connectNotified) {
                            connectNotified = true;
                            wizardHandler.sendEmptyMessageDelayed(1003, 1000);
                            unregisterWifiReceiver();
                        }
                        Log.i(TAG, currSsid + " CONNECTED ip:" + wifiHelper.getIpAddress2());
                    }
                }
            }
            // Maps the supplicant state to a localized log label, comparing AUTHENTICATING by its
            // name. The only effect beyond logging is that an authentication error sends 1005.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo info = wifiHelper.getConnectionInfo();
                SupplicantState state = info.getSupplicantState();
                String stateString = "unkown";
                if (state == SupplicantState.ASSOCIATED) {
                    stateString = "正在連結(ASSOCIATED)...";
                } else if (state.toString().equals("AUTHENTICATING")) {
                    stateString = "正在驗證(AUTHENTICATING)";
                } else if (state == SupplicantState.ASSOCIATING) {
                    stateString = "正在連接(ASSOCIATING)...";
                } else if (state == SupplicantState.COMPLETED) {
                    stateString = "正在獲取IP位址...";
                } else if (state == SupplicantState.DISCONNECTED) {
                    stateString = "已斷開(DISCONNECTED)";
                } else if (state == SupplicantState.DORMANT) {
                    stateString = "暫停活動";
                } else if (state == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    stateString = "正在連接(FOUR_WAY_HANDSHAKE)...";
                } else if (state == SupplicantState.GROUP_HANDSHAKE) {
                    stateString = "正在連接(GROUP_HANDSHAKE)...";
                } else if (state == SupplicantState.INACTIVE) {
                    stateString = "已斷開(INACTIVE)";
                } else if (state == SupplicantState.INVALID) {
                    stateString = "無效(INVALID)";
                } else if (state == SupplicantState.SCANNING) {
                    stateString = "正在掃描(SCANNING)...";
                } else if (state == SupplicantState.UNINITIALIZED) {
                    stateString = "未初始化(UNINITIALIZED)";
                }
                Log.v(TAG, "SUPPLICANT_STATE_CHANGED_ACTION:" + info.getSSID() + ", state:" + stateString);
                int err = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (err == WifiManager.ERROR_AUTHENTICATING) {
                    Log.e(TAG, "***** SSID_ConncetReceiver, ERROR_AUTHENTICATING *****");
                    wizardHandler.sendEmptyMessage(1005);
                }
            }
        }
    }
}
