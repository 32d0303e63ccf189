/*
 * Screen for adding a camera or editing a saved one: it collects a name, a device ID (DID) and a
 * viewing password, validates the DID and writes the camera to the database before returning a
 * result intent to its caller. Launching with any extras puts it in edit mode on the camera at the
 * passed index, and no extras means a new camera. The DID can come from typing, a QR or barcode
 * scan, or a LAN search run on a background thread whose filtered hits fill a dialog. A long press
 * on search lists nearby Wi-Fi access points to join instead. While editing a connected camera the
 * screen is registered as the camera's data callback, and replies are relayed through a handler so
 * the toggles and the arm icon are refreshed on the main thread.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.kyleduo.switchbutton.SwitchButton;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;
import com.zenrelin.wizard.FirstGuideOnActivity;

import app.adminauth.AdminPasswordAuth;
import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.DeviceManager;
import app.camera.DataCallback;
import app.camera.DeviceInfo;
import app.diagnostics.DialogHelper;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivitySetting extends Activity implements DataCallback {
    /**
     * Shared by all instances; replaced on each scan by scanWifiAps and read directly by
     * SearchApAdapter, so the adapter always shows the latest filtered list.
     */
    private static List<ScanResult> scanResults = new ArrayList<ScanResult>();
    /**
     * Set on each long press of the search button and reused by scanWifiAps and the access point
     * click handler.
     */
    private static WifiManager wifiManager = null;
    private String tag = ActivitySetting.class.getSimpleName();
    private CameraDevice device = null;
    /**
     * Index of the edited camera in DeviceManager, -1 when adding; echoed back in result intents.
     */
    private int devIndex = -1;
    private Button advanceButton;
    private SwitchButton emailSwitch;
    private EditText edtCamName;
    private EditText edtDeviceID;
    private EditText edtViewPwd;
    private EditText edtCamModel;
    private ImageView iv_barcode;
    private AlertDialog dialogSearch;
    private AlertDialog dialogWaiting;
    private LinearLayout linoutAdvance;
    private CheckBox checkBox;
    private TableRow tableRowEmailNotification;
    private TableRow tableRowNotifyOption;
    /**
     * Only assigned here; when true, the LAN search would also list cameras already saved and
     * label rows with model name and IP.
     */
    private boolean showAllLanDevices = false;
    /**
     * Only assigned here; when true, DIDs are displayed, matched and turned into QR codes in their
     * DeviceInfo-encoded form.
     */
    private boolean encodeDid = false;

    /**
     * True whenever the launching intent carried extras; it switches saving between a database
     * update and an insert, picks the confirm dialog texts and skips the duplicate DID check.
     */
    private boolean isEditingExisting = false;
    /**
     * Set by saveDevice when the DID or password changed, telling the caller to reconnect.
     */
    private boolean needReconnect = false;
    private Context context;
    private Bitmap qrCodeImage = null;
    /**
     * DID picked by a scan, a LAN search or the edited camera; saveDevice keeps it only while the
     * field still shows it.
     */
    private String deviceId = null;
    /**
     * LAN search hits after filtering; cleared at the start of each search, appended on the UI
     * thread, and shared by SearchLanAdapter and the item click handlers.
     */
    private List<SearchLAN_Result> results = new ArrayList<SearchLAN_Result>();
    /**
     * Progress dialog shown while Wi-Fi turns on; dismissed by handler message 1001 or 1002.
     */
    private ProgressDialog pd = null;
    private TableRow tableRowDisarm;
    /**
     * Whether the camera passes the arm filter and exception lists; gates the disarm row and reply
     * 189.
     */
    private boolean armFilterPassed;
    private ImageView imageViewArm;
    private TextView setting_tv_search;
    private TextView setting_tv_cancel;
    private TextView setting_tv_save;

    private View.OnClickListener onClickListener_btnSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The name must contain a non-space character; the password is only checked for being
            // non-empty, so spaces alone pass.
            if (edtCamName.getText().toString().trim().length() == 0) {
                showTips(R.string.tips, R.string.tips_input_camname);
                return;
            }
            if (edtViewPwd.getText().toString().length() == 0) {
                showTips(R.string.tips, R.string.tips_input_password);
                return;
            }
            // The fresh device applies only when adding, and the duplicate check runs in saveDevice
            // once the DID is read. Editing keeps the device found in initDevice.
            if (!isEditingExisting) {
                device = CameraDevice.create(context, deviceId);
            }
            // A resource flag decides whether the user confirms first; both paths end in
            // saveDevice.
            boolean showConfirmation = getResources().getBoolean(R.bool.settingShowSaveConfirmDialog);
            if (showConfirmation) {
                showSaveConfirm();
            } else {
                saveDevice();
            }
        }
    };

    /**
     * A tap runs a LAN camera search; a long press, handled below, lists Wi-Fi access points
     * instead.
     */
    private View.OnClickListener onClickListener_btn_search = v -> showLanSearchDialog();

    private View.OnLongClickListener OnLongClickListener_btn_search = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // With Wi-Fi on, the access point dialog is shown; otherwise Wi-Fi is switched on
                // behind a progress dialog and no list is shown this time.
                if (wifiManager.isWifiEnabled()) {
                    final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
                    dialog.setTitle("Search Wi-Fi AP");
                    dialog.setIcon(android.R.drawable.ic_menu_more);
                    View view = dialog.getLayoutInflater().inflate(R.layout.search_dev, null);
                    dialog.setView(view);
                    ListView listView = (ListView) view.findViewById(R.id.lstSearchResult);
                    Button btn_again = (Button) view.findViewById(R.id.btn_again);
                    Button btn_back = (Button) view.findViewById(R.id.btn_back);
                    // Fills scanResults before the adapter exists, so its first getCount already
                    // sees the filtered list.
                    scanWifiAps();

                    final SearchApAdapter adapter = new SearchApAdapter(dialog.getLayoutInflater());
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener((parent, view1, position, id) -> {
                        // Builds a WPA-PSK configuration for the tapped SSID, quoting the SSID as
                        // WifiConfiguration expects for a plain text name.
                        WifiConfiguration wc = new WifiConfiguration();
                        wc.SSID = "\"" + scanResults.get(position).SSID + "\"";
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        // A key of 64 or more hex digits is passed raw; any other value is wrapped
                        // in quotes so it is taken as a passphrase.
                        wc.preSharedKey = "12345678".matches("[0-9A-Fa-f]{64,}") ? "12345678" : "\"" + "12345678" + "\"";
                        // A positive ID from updateNetwork reuses that entry; otherwise the
                        // configuration is added. In both cases the current network is dropped,
                        // the new one is enabled with the others disabled, and a reconnect is
                        // requested only if enabling succeeded.
                        int wcId = wifiManager.updateNetwork(wc);
                        boolean succes = false;
                        if (wcId > 0) {
                            wifiManager.disconnect();
                            succes = wifiManager.enableNetwork(wcId, true);
                            if (succes)
                                succes = wifiManager.reconnect();
                        } else {
                            wcId = wifiManager.addNetwork(wc);
                            wifiManager.disconnect();
                            if (wcId > 0) {
                                succes = wifiManager.enableNetwork(wcId, true);
                                if (succes)
                                    succes = wifiManager.reconnect();
                            }
                        }
                        Log.d(tag, "connect wifi-ap SSID=" + wc.SSID + " netId:" + wcId + " succes=" + succes);
                        dialog.dismiss();
                    });
                    // Rescans and refreshes; because the adapter reads the static field, the
                    // replaced list shows after notifyDataSetChanged.
                    btn_again.setOnClickListener(arg0 -> {
                        scanWifiAps();
                        adapter.notifyDataSetChanged();
                    });
                    btn_back.setOnClickListener(arg0 -> dialog.dismiss());
                    dialog.show();
                } else {
                    pd = ProgressDialog.show(context, getString(R.string.tips_turn_on_wifi), getString(R.string.tips_wait_turn_on_wifi));
                    // The enable call and the polling run off the UI thread; only the handler
                    // messages reach the progress dialog.
                    new Thread(() -> {
                        int i = 100;
                        wifiManager.setWifiEnabled(true);
                        // wait at most about 10 seconds for Wi-Fi to come up
                        while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && i > 0) {
                            try {
                                Thread.currentThread().sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait at once by zeroing the counter.
                                i = 0;
                            }
                            if (i--<0) {
                                handler.sendEmptyMessage(1002);
                            }
                        }
                        // Message 1001 closes the progress dialog five seconds after the loop
                        // ends, whether or not Wi-Fi came up.
                        handler.sendEmptyMessageDelayed(1001, 5000);
                    }).start();
                }
            // Returning true consumes the long press so the tap listener does not also run.
            return true;
        }
    };

    private View.OnClickListener onClickListener_btnCancel = v -> {
        // Leaves without saving anything the caller would act on.
        setResult(RESULT_CANCELED);
        finish();
    };

    private View.OnClickListener advanceClickListener = view -> {
        // The admin password check guards advanced settings; AdminPasswordAuth drives the prompt
        // for this device.
        AdminPasswordAuth auth = AdminPasswordAuth.getInstance(ActivitySetting.this, device);
        auth.authenticateAndPrompt();
    };

    private View.OnClickListener imageViewArmListener = v -> {
        AdminPasswordAuth authenticator = AdminPasswordAuth.getInstance(ActivitySetting.this, device);
        // Only a successful result redraws the arm icon, animated, with the armed state reported
        // back.
        authenticator.authenticate();
        authenticator.setResultCallback((cmd, result, armed) -> {
            if (result) {
                updateArmImage(armed, true);
            }
        });
    };
    private View.OnClickListener onClickListenerBarcode = view -> {
        // A resource flag picks the in-app scanner dialog over the external zxing scan screen;
        // both end in handleScannedDid, the latter through onActivityResult.
        if (getResources().getBoolean(R.bool.custom_qr_code_ui)) {
            startQrScan();
        } else {
            IntentIntegrator intentIntegrator = new IntentIntegrator(ActivitySetting.this);
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.setCameraId(0);
            intentIntegrator.setBeepEnabled(false);
            intentIntegrator.setBarcodeImageEnabled(true);
            intentIntegrator.initiateScan();
        }
    };
    /**
     * Built during construction on the main thread, so messages sent from onData are handled
     * there, where views may be touched.
     */
    private android.os.Handler handler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final Bundle data = msg.getData();
            // Payload bytes travel under the key data set by onData and are absent when the reply
            // carried none.
            final byte[] resultBytes = data != null ? data.getByteArray("data") : null;
            switch (msg.what) {
                // Reply 189 is acted on only with a payload and when the camera passed the arm
                // filter; it then shows the disarm row and redraws the arm icon without animation
                // from the device's armed state.
                case 189:
                    if (device != null && resultBytes != null) {
                        boolean reported = armFilterPassed;
                        if (!reported) {
                            return true;
                        }
                        tableRowDisarm.setVisibility(armFilterPassed ? View.VISIBLE : View.GONE);
                        updateArmImage(device.isArmed(), false);
                    }
                    break;
                // Reply 18 copies the device's email and event alert settings into the toggles and
                // enables them.
                case 18:
                    emailSwitch.setChecked(device.isEmailAlert());
                    checkBox.setChecked(device.isEventAlert());
                    emailSwitch.setEnabled(true);
                    checkBox.setEnabled(true);
                    break;
                // Both codes only close the Wi-Fi progress dialog.
                case 1001:
                case 1002:
                    pd.dismiss();
                    break;
                // Returning false lets the Handler pass codes not listed here on to its own
                // handleMessage.
                default:
                    return false;
            }
            return true;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
        // Request 9 is a child screen whose result code decides the action: 10 forwards the index
        // and a countdown, 200 when absent, to this screen's caller and closes; 1404 closes after
        // one second; 1002 copies a returned new password into the field.
        if (requestCode == 9) {
            if (resultCode != RESULT_CANCELED) {
                if (resultCode == 10) {
                    Intent intent = new Intent();
                    intent.putExtra("P2PDev_index", devIndex);
                    int countdown = 200;
                    if (data != null) {
                        countdown = data.getIntExtra("countdown", 200);
                    }
                    intent.putExtra("countdown", countdown);
                    setResult(10, intent);
                    finish();
                } else if (resultCode == 1404) {
                    new Handler().postDelayed(() -> finish(), 1000);
                } else if (resultCode == 1002) {
                    if (data != null) {
                        String newPassword = data.getStringExtra("newPassword");
                        // Logs only whether a password arrived, never its value.
                        Log.d(tag, "onActivityResult, newPassword=" + (newPassword != null ? "***" : null) + " edtViewPwd is null?" + (edtViewPwd == null));
                        if (edtViewPwd != null && newPassword != null) {
                            edtViewPwd.setText(newPassword);
                        }
                    }
                }
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Result of the external zxing scan; a cancelled scan gives null contents, which
            // handleScannedDid ignores.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null) {
                handleScannedDid(intentResult.getContents());
            }
        } else if (requestCode == 7 && data != null && resultCode == Activity.RESULT_OK) {
            // Request 7 with password type 1001 and both passwords present changes the admin
            // password, sending the strings as default-charset bytes.
            int passwordType = data.getIntExtra("passwordType", -1);
            String oldPassword = data.getStringExtra("oldPwd");
            String newPassword = data.getStringExtra("newPwd");
            if (passwordType == 1001 && oldPassword != null && newPassword != null) {
                device.changeAdminPassword(oldPassword.getBytes(), newPassword.getBytes());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Toggling applies straight to the device; saveDevice writes again only when the stored value
     * differs.
     */
    CompoundButton.OnCheckedChangeListener emailCheckedListener = (buttonView, isChecked) -> {
        if (device != null) {
            device.setEmailAlert(isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener eventNotifyCheckedListener = (buttonView, isChecked) -> {
        if (device != null) {
            device.setEventNotify(isChecked);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;
        // Views must be bound before initDevice fills them and before bindListeners attaches
        // handlers.
        bindViews();
        initDevice();
        // Listeners are attached after initDevice, so its setChecked calls do not push values back
        // into the device.
        bindListeners();
        edtCamName.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop removed the data callback; replies 18 and 189 after a child screen need it back.
        if (device != null) {
            device.addCallback(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (device != null) {
            device.removeCallback(this);
            // A non-empty model field is stored upper-cased as the device account on every stop,
            // even when the screen is left without saving.
            String viewAccount = edtCamModel.getText().toString().toUpperCase();
            if (viewAccount.length() > 0) {
                device.setAccount(viewAccount);
            }
        }
    }

    private boolean isCameraDidAllowed(String did) {
        // A DID is allowed when it validates against one of the prefixes in the camera_did_filter
        // resource.
        return DeviceManager.isValidDidWithPrefix(did, getResources().getStringArray(R.array.camera_did_filter));
    }

    private void initDevice() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both notification rows start hidden, and nothing in this class shows them again.
        tableRowEmailNotification.setVisibility(View.GONE);
        tableRowNotifyOption.setVisibility(View.GONE);
        // Any extras at all mean edit mode; the index defaults to -1 when absent.
        if (bundle != null) {
            try {
                isEditingExisting = true;
                devIndex = intent.getIntExtra("P2PDev_index", -1);
                device = DeviceManager.getCameraAt(devIndex);
                if (device != null) {
                    edtCamName.setText(device.getName());
                    deviceId = device.getDeviceId();
                    edtDeviceID.setText(encodeDid ? DeviceInfo.encode(deviceId) : deviceId);
                    edtViewPwd.setText(device.getPassword());
                } else {
                    linoutAdvance.setEnabled(false);
                }
            } catch (Exception error) {
                // A failure while loading the camera becomes a toast, and setup goes on with
                // whatever device was found.
                AlertUtils.showToast(context, "Exception:" + error.getMessage());
            }
            // Only a connected camera gets the advanced button, live toggles, a callback and the
            // arm state; otherwise those controls are hidden or disabled.
            if (device != null && device.isConnected()) {

                if (device.getCapabilities().supportsAdvanceSettings() || device.isRunning()) {
                    if (device.isConnected()) {
                        advanceButton.setVisibility(View.VISIBLE);
                        advanceButton.setEnabled(true);
                    } else {
                        advanceButton.setEnabled(false);
                    }
                } else {
                    linoutAdvance.setVisibility(View.INVISIBLE);
                }
                // isNotAuth decides whether the email toggle is filled in; otherwise its row is
                // hidden.
                if (device.getCapabilities().isNotAuth()) {
                    emailSwitch.setChecked(device.isEmailAlert());
                } else {
                    tableRowEmailNotification.setVisibility(View.GONE);
                }
                checkBox.setChecked(device.isEventAlert());
                // Registers for replies before starting a connection or an arm state request, so
                // their answers reach the handler.
                device.addCallback(this);
                if (!device.isRunning()) {
                    device.connect();
                }

                // An arm state of -1 keeps the disarm row hidden and asks the camera, whose reply
                // 189 then shows it; a known state draws the icon at once, with 1 as armed.
                armFilterPassed = DeviceManager.isFeatureSupported(device, getResources().getStringArray(R.array.arm_filter_list), getResources().getStringArray(R.array.arm_exception_list));
                tableRowDisarm.setVisibility((armFilterPassed && device.getArmState() != -1 ? View.VISIBLE : View.GONE));
                if (armFilterPassed) {
                    if (device.getArmState() == -1) {
                        device.requestArmState();
                    } else {
                        updateArmImage(device.getArmState() == 1, false);
                    }
                }
            } else {
                tableRowDisarm.setVisibility(View.GONE);
                linoutAdvance.setVisibility(View.INVISIBLE);
                emailSwitch.setEnabled(false);
                checkBox.setEnabled(false);
            }
        } else {
            emailSwitch.setEnabled(false);
            checkBox.setEnabled(false);
            tableRowDisarm.setVisibility(View.GONE);
            linoutAdvance.setVisibility(View.GONE);
            // A blank device holds toggle state until the save click replaces it with one created
            // from the DID.
            device = new CameraDevice(context);
        }
        // Posted so the field has been laid out and its height is known: the QR view gets 80% of
        // that height and the bitmap is drawn at 110%, e.g. a 50 px field gives a 40 px view
        // showing a 55 px code.
        edtDeviceID.post(() -> {
            if (device != null && iv_barcode != null) {
                int height = (int) ((double) edtDeviceID.getHeight() * 0.8d);
                iv_barcode.getLayoutParams().height = height;
                iv_barcode.getLayoutParams().width = height;
                iv_barcode.requestLayout();
                // For a new camera the blank device's ID is used, and a null bitmap leaves the
                // view unchanged.
                qrCodeImage = createQrBitmap(context, encodeDid ? DeviceInfo.encode(device.getDeviceId()) : device.getDeviceId(), (int) ((double) edtDeviceID.getHeight() * 1.1d));
                if (qrCodeImage != null)
                    iv_barcode.setImageBitmap(qrCodeImage);
            }
        });
    }

    private void bindViews() {
        View btnBack = findViewById(R.id.actionBarBtnBack);
        // The action bar back arrow is hidden on this screen.
        btnBack.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.actionBarTitle);
        title.setText(R.string.setting_title);
        setting_tv_cancel = (TextView) findViewById(R.id.setting_tv_cancel);
        setting_tv_save = (TextView) findViewById(R.id.setting_tv_save);
        setting_tv_search = (TextView) findViewById(R.id.setting_tv_search);
        advanceButton = (Button) findViewById(R.id.btn_advance);
        linoutAdvance = (LinearLayout) findViewById(R.id.linoutAdvance);
        edtCamName = (EditText) findViewById(R.id.cam_name);
        edtDeviceID = (EditText) findViewById(R.id.dev_id1);
        edtViewPwd = (EditText) findViewById(R.id.view_pwd);
        edtCamModel = (EditText) findViewById(R.id.cam_model);
        imageViewArm = (ImageView) findViewById(R.id.imageViewArm);
        iv_barcode = (ImageView) findViewById(R.id.settingBarcode);
        emailSwitch = (SwitchButton) findViewById(R.id.check_email);
        checkBox = (CheckBox) findViewById(R.id.check_event_notify);
        tableRowEmailNotification = (TableRow) findViewById(R.id.TableRow_email);
        tableRowNotifyOption = (TableRow) findViewById(R.id.TableRow_eventnotify);
        tableRowDisarm = (TableRow) findViewById(R.id.settingTableRowDisarm);
    }

    private void scanWifiAps() {
        // startScan only requests a scan; getScanResults returns the latest results available,
        // which may come from an earlier scan.
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        if (scanResults.size() > 0) {
            boolean removed;
            // Walks backward so removing an entry does not shift the ones still to visit; only
            // SSIDs starting with HD- or ZenreLin- remain.
            for (int i = scanResults.size() - 1; i >= 0; i--) {
                String ssid = scanResults.get(i).SSID;
                removed = false;
                if (scanResults.get(i).SSID.startsWith("HD-") || scanResults.get(i).SSID.startsWith("ZenreLin-")) {
                } else {
                    scanResults.remove(i);
                    removed = true;
                }
                Log.v(tag, "scanSoftAP, SSID:" + ssid + " removed?" + removed);
            }
        }
    }

    private void bindListeners() {
        setting_tv_save.setOnClickListener(onClickListener_btnSave);
        setting_tv_cancel.setOnClickListener(onClickListener_btnCancel);
        advanceButton.setOnClickListener(advanceClickListener);
        setting_tv_search.setOnClickListener(onClickListener_btn_search);
        setting_tv_search.setOnLongClickListener(OnLongClickListener_btn_search);
        iv_barcode.setOnClickListener(onClickListenerBarcode);
        imageViewArm.setOnClickListener(imageViewArmListener);
        emailSwitch.setOnCheckedChangeListener(emailCheckedListener);
        checkBox.setOnCheckedChangeListener(eventNotifyCheckedListener);
    }

    private void startQrScan() {
        final AlertDialog dialog = DialogHelper.showLargeDialog(context, R.layout.settings_wizard_scan_qr_code);
        DecoratedBarcodeView barcodeView = ((DecoratedBarcodeView) dialog.findViewById(R.id.barcode_scanner));
        barcodeView.setStatusText("");
        // Only QR and Code 39 are decoded here, unlike the external scanner, which accepts all
        // formats.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39)));
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult barcodeResult) {
                // Results equal to the current DID are ignored, so continuous decoding goes on
                // until a different code is seen; the dialog then closes even if handleScannedDid
                // rejects the text.
                if (barcodeResult.getText() != null && !barcodeResult.getText().equals(deviceId)) {
                    handleScannedDid(barcodeResult.getText());
                    dialog.dismiss();
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        // The camera preview starts here and is paused whenever the dialog is dismissed, by
        // cancel, a result or back.
        barcodeView.resume();
        dialog.findViewById(R.id.btn_cancel_barcode_scanner).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(dialog1 -> barcodeView.pause());
    }

    private void showSaveConfirm() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.tips_dialog, null);
        TextView tv_tips_title = (TextView) view.findViewById(R.id.tv_tips_title);
        // Texts differ for editing and adding; Yes saves, No just closes the dialog.
        tv_tips_title.setText(getText(isEditingExisting ? R.string.tips_save2 : R.string.tips_save6));
        TextView tv_tips_content = (TextView) view.findViewById(R.id.tv_tips_content);
        tv_tips_content.setText(getText(isEditingExisting ? R.string.tips_save4 : R.string.tips_save5));
        new AlertDialog.Builder(
                context, AlertDialog.THEME_HOLO_LIGHT).setView(view).setPositiveButton(TextUtil.format(getText(R.string.btn_yes)),
                (arg0, arg1) -> saveDevice()).setNegativeButton(TextUtil.format(getText(R.string.btn_no)), null).show();
    }

    private void showLanSearchDialog() {
        // A result dialog still open from an earlier search is dismissed before a new pair of
        // dialogs is built.
        if (dialogSearch != null && dialogSearch.isShowing()) {
            dialogSearch.dismiss();
        }
        dialogWaiting = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        View waitingView = dialogWaiting.getLayoutInflater().inflate(R.layout.search_waiting, null);
        dialogWaiting.setView(waitingView);
        dialogWaiting.setCancelable(false);
        // The non-cancelable waiting dialog stays up until the search callback fires, and the
        // result dialog is shown only then.
        dialogWaiting.show();

        dialogSearch = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        View dialogView = dialogSearch.getLayoutInflater().inflate(R.layout.search_dev, null);
        dialogSearch.setView(dialogView);
        ListView listView = (ListView) dialogView.findViewById(R.id.lstSearchResult);
        Button btn_again = (Button) dialogView.findViewById(R.id.btn_again);
        Button btn_back = (Button) dialogView.findViewById(R.id.btn_back);
        final SearchLanAdapter adapter = new SearchLanAdapter(dialogSearch.getLayoutInflater());
        listView.setAdapter(adapter);
        // May run off the UI thread: drops cameras already saved unless showAllLanDevices, then,
        // unless ActivityMain.allowAllDevices, keeps only DIDs passing the prefix filter and not
        // blacklisted.
        SearchDID.searchLANCallback callback = results -> {
            Log.d(tag, "On search Lan callback, list length:" + results.size());
            List<SearchLAN_Result> matches = new ArrayList<SearchLAN_Result>();
            for (SearchLAN_Result result : results) {
                boolean allow = !DeviceManager.getInstance(context).hasCamera(result.getDevId()) || showAllLanDevices;
                allow = allow && (ActivityMain.allowAllDevices || (isCameraDidAllowed(result.getDevId()) && !isBlacklisted(result.getDevId())));
                if (allow) {
                    matches.add(result);
                }
            }
            // Dialogs, the adapter and the results list are touched only on the UI thread.
            runOnUiThread(() -> {
                ActivitySetting.this.results.addAll(matches);
                if (dialogWaiting != null) dialogWaiting.dismiss();
                if (dialogSearch != null && !dialogSearch.isShowing()) {
                    dialogSearch.show();
                }
                adapter.notifyDataSetChanged();
            });
        };
        // Backing out of the result list cancels a search still running.
        dialogSearch.setOnCancelListener(dialog -> SearchDID.geInstance(context).cancel());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Reads the activity's results field, which the adapter shows, so the position matches
            // the tapped row.
            SearchLAN_Result dev = results.get(position);
            if (dev != null) {
                deviceId = dev.getDevId();
                edtDeviceID.setText(encodeDid ? DeviceInfo.encode(deviceId) : deviceId);
                if (CameraDevice.isValidDid(deviceId)) {
                    // The name is HD- plus the second dash-separated part of the DID, e.g. a DID
                    // with parts X-123-Y gives HD-123.
                    edtCamName.setText("HD-" + deviceId.split("-")[1]);
                }
            }
            dialogSearch.dismiss();
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            SearchLAN_Result dev = results.get(position);
            String ip = dev.getIPAddr();
            // A long press shows the camera's IP address.
            Toast.makeText(context, ip, Toast.LENGTH_SHORT).show();
            return false;
        });
        btn_again.setOnClickListener(v -> {
            // Retry puts up a fresh waiting dialog and searches again; searchLan clears the
            // previous hits first.
            dialogWaiting = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
            View waitingView1 = getLayoutInflater().inflate(R.layout.search_waiting, null);
            dialogWaiting.setView(waitingView1);
            dialogWaiting.setCancelable(false);
            dialogWaiting.show();
            searchLan(callback);
        });
        btn_back.setOnClickListener(v -> dialogSearch.dismiss());
        searchLan(callback);
    }

    private void saveDevice() {
        // A DID set by a scan, a LAN pick or the camera being edited stands while the field still
        // shows it (with encodeDid on, in the encoded form); a DID typed over it is read instead.
        String typedDid = edtDeviceID.getText().toString();
        if (deviceId == null || !(typedDid.equals(deviceId) || encodeDid && typedDid.equals(DeviceInfo.encode(deviceId)))) {
            deviceId = typedDid;
        }
        // An empty field, whether typed or chosen, stops the save with a tip.
        if (deviceId.length() == 0) {
            showTips(R.string.tips, R.string.tips_input_devid);
            return;
        }
        // Length picks the path: 18 to 24 characters are decoded and then checked, 15 to 17 are
        // normalized and checked, anything else is rejected; e.g. a 20-character entry is decoded,
        // a 16-character one normalized, a 10-character one gets the 15-character tip.
        if (deviceId.length() > 17 && deviceId.length() <= 24) {    // encoded DID, decode it first
            byte[] encodedDidBytes = deviceId.getBytes();
            try {
                // A decoding failure means the text was not an encoded DID.
                byte[] bytes = DeviceInfo.decode(encodedDidBytes, 0, encodedDidBytes.length);
                deviceId = new String(bytes);
            } catch (IllegalArgumentException e) {
                showTips(R.string.tips, R.string.tips_invalid_did);
                return;
            }
            // The decoded DID must be valid and, unless all devices are allowed, neither
            // blacklisted nor outside the prefix filter.
            if (!CameraDevice.isValidDid(deviceId) || (!ActivityMain.allowAllDevices && (isBlacklisted(deviceId) || !isCameraDidAllowed(deviceId)))) {
                showTips(R.string.tips, R.string.tips_invalid_did);
                return;
            }
        } else if (deviceId.length() >= 15 && deviceId.length() <= 17) {
            // The normalized DID replaces the typed text only once it validates.
            String normalizedDid = CameraDevice.normalizeDid(deviceId);
            if (!CameraDevice.isValidDid(normalizedDid)) {
                showTips(R.string.tips, R.string.tips_invalid_did);
                return;
            }
            deviceId = normalizedDid;
            if (!ActivityMain.allowAllDevices) {
                if (isBlacklisted(deviceId)) {
                    showTips(R.string.tips, R.string.tips_invalid_did);
                    return;
                }
                if (!isCameraDidAllowed(deviceId)) {
                    showTips(R.string.tips, R.string.tips_invalid_did);
                    return;
                }
            }
        } else {
            showTips(R.string.tips, R.string.tips_did_15_char);
            return;
        }
        // The duplicate check is skipped in edit mode, so an edited camera can keep its own DID.
        if (!isEditingExisting && DeviceManager.getInstance(context).hasCamera(deviceId)) {
            showTips(R.string.tips, R.string.tips_same_did);
            return;
        }

        // Toggles are written only when they differ from the device.
        if (device.isEmailAlert() != emailSwitch.isChecked()) {
            device.setEmailAlert(emailSwitch.isChecked());
        }
        if (device.isEventAlert() != checkBox.isChecked()) {
            device.setEventNotify(checkBox.isChecked());
        }
        // A changed DID or password marks the result as needing a reconnect.
        if (!device.getDeviceId().equals(deviceId)) {
            device.setDeviceUid(deviceId);
            needReconnect = true;
        }
        if (!device.getPassword().equals(edtViewPwd.getText().toString().trim())) {
            device.setPassword(edtViewPwd.getText().toString());
            needReconnect = true;
        }
        // The name is stored trimmed, and applyChanges runs only after every setter.
        device.setCameraName(edtCamName.getText().toString().trim());
        device.applyChanges();
        if (isEditingExisting) {
            // Edit mode updates the existing database row by its row ID.
            CameraDatabase.updateCamera(context, device.getName(), device.getDeviceId(), device.getPassword(), device.getRowId());
            device.updateName(device.getName());
        } else {
            // A new camera that is already running and reports isZenreLin goes to the skip-wizard
            // dialog instead; that path neither inserts a row nor returns a result here.
            boolean isZenreLin = device.isRunning() && device.isZenreLin();
            if (isZenreLin) {
                showSkipWizard(device.getName());
                return;
            }
            // A negative row ID from the insert leaves the device's row ID untouched.
            long rowId = CameraDatabase.insertCamera(context, device.getName(), device.getDeviceId(), device.getPassword());
            if (rowId >= 0) {
                device.setRowId(rowId);
            }
        }
        // Result extras: the edit index or -1 for a new camera, the row ID, whether the password
        // equals the default security password resource, and the reconnect flag.
        Intent intent = new Intent();
        intent.putExtra("P2PDev_index", isEditingExisting ? devIndex : -1);
        intent.putExtra("P2PDev_id", device.getRowId());
        intent.putExtra("EqualsDefaultPWD", device.getPassword().equals(getString(R.string.device_default_security_psw)));
        intent.putExtra("needReconnect", needReconnect);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showSkipWizard(String accountRef) {
        final View view = LayoutInflater.from(ActivitySetting.this).inflate(R.layout.skip_wizard, null);
        // Both buttons hand the account name, DID and password to the shared WebCredentials
        // controller; Setup then opens the first-run guide, while Skip reconnects and returns to
        // the main screen at index 0 with a reconnect request, clearing activities above it.
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ActivitySetting.this, R.style.AlertDialogCustom)).setView(view).setPositiveButton(R.string.btn_setup, (dialog1, which) -> {
            Log.d("JswAddDev", "It is sensor cam = " + device.getDeviceId());
            JswOmgWebController controller = WebCredentials.getInstance(context);
            controller.setAccountName(accountRef);
            controller.setDeviceId(device.getDeviceId());
            controller.setPassword(device.getPassword());
            Intent intent = new Intent();
            intent.setClass(ActivitySetting.this, FirstGuideOnActivity.class);
            startActivity(intent);
            finish();
        }).setNegativeButton(R.string.btn_skip, (dialog1, which) -> {
            JswOmgWebController controller = WebCredentials.getInstance(context);
            controller.setAccountName(accountRef);
            controller.setDeviceId(device.getDeviceId());
            controller.setPassword(device.getPassword());
            WebCredentials.reconnectDevice(context);
            Intent intent = new Intent();
            intent.setClass(ActivitySetting.this, ActivityMain.class);
            intent.putExtra("P2PDev_index", 0);
            intent.putExtra("EqualsDefaultPWD", false);
            intent.putExtra("needReconnect", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }).create();
        // Touching outside does not close it, so one of the two buttons must be chosen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // Dialog buttons exist only after show(), so their colors are set here.
        int color = getResources().getColor(R.color.light_blue);
        final Button _button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (_button != null) {
            _button.setTextColor(color);
            _button.invalidate();
        }
        final Button _buttonNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (_buttonNeg != null) {
            _buttonNeg.setTextColor(color);
            _buttonNeg.invalidate();
        }
    }

    private void handleScannedDid(String contents) {
        // Null contents, as from a cancelled scan, change nothing.
        if (contents != null) {
            // A plain valid DID is used as is; anything else is decoded and used only if the
            // result validates, otherwise a wrong-DID toast is shown.
            if (CameraDevice.isValidDid(contents)) {
                deviceId = contents;
                edtCamName.setText("HD-" + deviceId.split("-")[1]);
                edtDeviceID.setText(encodeDid ? DeviceInfo.encode(deviceId) : deviceId);
            } else {
                byte[] encodedDidBytes = contents.getBytes();
                byte[] bytes;
                try {
                    bytes = DeviceInfo.decode(encodedDidBytes, 0, encodedDidBytes.length);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(context, R.string.info_connect_wrong_did, Toast.LENGTH_SHORT).show();
                    return;
                }
                String did = new String(bytes);
                if (CameraDevice.isValidDid(did)) {
                    deviceId = did;
                    edtCamName.setText("HD-" + deviceId.split("-")[1]);
                    // With encodeDid on, the field keeps the scanned encoded text, which
                    // saveDevice accepts as matching deviceId.
                    edtDeviceID.setText(encodeDid ? contents : deviceId);
                } else {
                    Toast.makeText(context, R.string.info_connect_wrong_did, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private boolean isBlacklisted(String did) {
        // Blacklisting is a prefix match against the device_blacklist resource.
        return DeviceManager.startsWithAny(did, getResources().getStringArray(R.array.device_blacklist));
    }

    private void showTips(int title, int content) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.tips_dialog, null);
        TextView tv_tips_title = (TextView) view.findViewById(R.id.tv_tips_title);
        tv_tips_title.setText(getText(title));
        TextView tv_tips_content = (TextView) view.findViewById(R.id.tv_tips_content);
        tv_tips_content.setText(getText(content));
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), null).show();
    }

    /**
     * Shows the activity's results list; rows reuse a holder kept in the view tag.
     */
    private class SearchLanAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        SearchLanAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        private String formatLabel(SearchLAN_Result dev) {
            return (encodeDid ? DeviceInfo.encode(dev.getDevId()) : dev.getDevId()) + "(" + dev.getModelName() + ")\n" + dev.getIPAddr();
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchLAN_Result dev = (SearchLAN_Result) getItem(position);
            SearchLanViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                holder = new SearchLanViewHolder();
                holder.didText = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            } else {
                holder = (SearchLanViewHolder) convertView.getTag();
            }
            // Rows show DID, model and IP only when all LAN devices are shown, otherwise just the
            // DID.
            if (showAllLanDevices) {
                holder.didText.setText(formatLabel(dev));
            } else {
                holder.didText.setText(encodeDid ? DeviceInfo.encode(dev.getDevId()) : dev.getDevId());
            }
            return convertView;
        }

        public final class SearchLanViewHolder {
            public TextView didText;
        }
    }

    /**
     * Lists SSIDs from the static scanResults, read on every call so a rescan appears after
     * notifyDataSetChanged.
     */
    private class SearchApAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        SearchApAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return scanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchApViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                holder = new SearchApViewHolder();
                holder.didText = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            } else {
                holder = (SearchApViewHolder) convertView.getTag();
            }
            holder.didText.setText(scanResults.get(position).SSID);
            return convertView;
        }

        public final class SearchApViewHolder {
            public TextView didText;
        }
    }

    private void searchLan(SearchDID.searchLANCallback callback) {
        // Cleared on the calling thread before the search thread starts, so each search begins
        // from an empty list.
        results.clear();
        Log.d(tag, "searchDidOnLan, Run...");

        Thread searchDIDThread = new Thread(() -> {
            // Runs on its own thread with a 2000 ms timeout; resource flags choose whether
            // unencrypted and encrypted replies are searched.
            SearchDID.geInstance(context).setTimeout(2000).searchLAN(2, callback, getResources().getBoolean(R.bool.lan_search_unencrypted),
                    getResources().getBoolean(R.bool.lan_search_encrypt));
        });
        searchDIDThread.start();
    }

    private Bitmap createQrBitmap(Context context, String deviceUid, int imageSize) {
        // Returns a square QR bitmap of side imageSize, or null for a null or empty ID or when
        // encoding fails.
        if (deviceUid == null || deviceUid.length() == 0) {
            return null;
        }
        try {
            return new BarcodeEncoder().encodeBitmap(deviceUid, BarcodeFormat.QR_CODE, imageSize, imageSize);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void updateArmImage(boolean armed, boolean withAnimation) {
        // Posts to the UI thread so it can be called from the auth callback as well as the
        // handler.
        runOnUiThread(() -> {
            if (armed) {
                if (withAnimation) {
                    imageViewArm.setImageResource(R.drawable.animation_arm);
                } else {
                    imageViewArm.setImageResource(R.mipmap.img_animate_disarm05_setting);
                }
            } else {
                if (withAnimation) {
                    imageViewArm.setImageResource(R.drawable.animation_disarm);
                } else {
                    imageViewArm.setImageResource(R.mipmap.img_animate_disarm01_setting);
                }
            }
            // Animated drawables are started once set; the plain branches show a fixed image.
            if (withAnimation) {
                Animatable animation = (Animatable) imageViewArm.getDrawable();
                animation.start();
            }
        });
    }

    @Override
    public void onData(int what, Object header, byte[] bytes) {
        // Wraps each device reply in a handler message, with the header as obj and any bytes in
        // the bundle under data, so handleMessage processes it on the main thread.
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = header;
        if (bytes != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", bytes);
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }
}
