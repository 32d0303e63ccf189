/*
 * Main device-list screen of the camera app. It gates entry behind biometrics or a PIN, then loads
 * cameras from DeviceManager into a ListView. Each row shows a snapshot, connection status, and
 * setting, delete, event and quad-slot buttons. Connection and snapshot events reach
 * MessageHandler, the handler given to the manager in onCreate; it rewrites row status, syncs
 * clocks, grabs snapshots or binds cameras to the web account, then redraws the adapter. Results
 * from the wizard, settings and live-view screens return through onActivityResult, keyed by the
 * request codes this screen passes to startActivityForResult.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adminauth.SetPasswordDialog;
import app.adminauth.biometric.BiometricSupport;
import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.DeviceManager;
import app.camera.CrashReporter;
import app.camera.P2PDevice;
import app.camera.TabParam;
import app.crypto.PermissionChecker;
import app.diagnostics.DeviceLogger;
import app.diagnostics.DialogHelper;
import app.diagnostics.ScrollWebView;
import app.device.protocol.ByteUtil;
import app.device.protocol.ValuePair;
import app.util.TextUtil;
import app.ui.menu.MenuAction;
import app.ui.menu.QuickActionMenu;
import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.TouchedTextureView;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.jcloud.JCloudManagerActivity;
import com.velvalia.wizard.FragmentActivityWizard;
import com.zenrelin.ResultCode;
import com.zenrelin.WebCallback;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;
import com.zenrelin.cloud.AccountInfo;
import com.zenrelin.wizard.AdvGuideStorageActivity;

import android.os.CountDownTimer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The public static fields can be reached without an instance. They hold the screen-derived sizes
 * computed in onCreate and the PIN parameter row loaded by isPinLockEnabled.
 */
public class ActivityMain extends Activity {

    /**
     * Read when the About dialog closes. If true, the Common Settings action is added to the popup
     * menu and the flag is cleared.
     */
    public static boolean showCommonSettings = false;
    /**
     * The versionName read in onCreate, used by the About dialog, the startup notification and bug
     * reports. It stays empty if the package lookup fails.
     */
    public static String appVersion = "";

    public static volatile boolean backgroundMode = false;
    /**
     * Set back to 1 before every single or quad live view is started from this screen.
     */
    public static volatile int liveViewMode = 1;
    /**
     * A single shared instance, overwritten by onCreate and by every isPortrait call, so it holds
     * whatever the last caller measured.
     */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Holds 1 until onCreate copies the real pixel size from displayMetrics.
     */
    public static int screenWidth = 1;
    public static int screenHeight = 1;

    // list item size: screen width minus a margin, with 4:3 and 16:9 heights
    public static int itemWidth = 1;
    public static int itemHeight43 = 1;

    public static int itemHeight169 = 1;
    public static int fullWidth = 1;
    public static int fullHeight43 = 1;
    public static int fullHeight169 = 1;

    /**
     * Row id and value of the single PIN-lock parameter row, both filled by isPinLockEnabled. The
     * first character of the value is the on flag, and the rest is compared with the typed PIN.
     */
    public static long tabParaId = 0;
    public static String pinLockValue = "";
    public static int currentDeviceIndex;
    public static boolean timeSyncTipShown = false;
    /**
     * The progress dialog shown while a row opens the SD-card/cloud event screen. It is held here
     * so the worker thread in eventClickListener can dismiss it.
     */
    public static ProgressDialog loadingDialog = null;
    /**
     * While false, getStatusText gives code 5005 the generic session-closed text instead of the
     * connect-fail string.
     */
    public static boolean showConnectFailInfo = false;
    // Shared with the live view and event screens: the preset menu layout (0 one point, 1 three
    // points, 2 separate record/go-to menus), a live view opened from an event notification, a
    // clip download in progress, and the last download's remaining seconds.
    public static int ptzPointMode = 0;
    public static boolean isRunning = false;
    public static boolean isBusy = false;
    public static int sessionIndex = 0;
    /** LAN search in ActivitySetting lists every camera, whatever the DID filter and blacklist. */
    public static boolean allowAllDevices = false;

    private MainApplication app;
    private String logTag = ActivityMain.class.getSimpleName();
    /**
     * Gates the extra debug logging in onActivityResult, reconnectAllDevices, exitApp and the
     * one-picture timeout message.
     */
    private boolean debug = false;
    private DeviceManager cameraManager;
    private DeviceLogger logger;

    private Button addDeviceButton, settingButton, eventButton, quadViewButton, reconnectButton;
    private LinearLayout quadViewLayout;
    private ListView deviceListView;
    private SwipeRefreshLayout swipeRefresh;
    private DeviceListAdapter deviceListAdapter;
    private QuickActionMenu popupMenu = null;
    private MenuAction commonSettingsAction;
    private AlertDialog pinLockDialog = null;
    /** Set once the app lock is passed (initAfterLogin); a push opens no live view before. */
    private boolean unlocked = false;

    /**
     * The four visible PIN boxes. Typed characters go to pinHiddenInput; each box only shows a
     * mask, and pinIndex is the next box to fill.
     */
    private EditText[] pinDigits = new EditText[4];
    private EditText pinHiddenInput = null;
    private int pinIndex = 0;
    /**
     * Set by the backspace handler so that PasscodeTextWatcher swallows the text change caused by
     * that deletion instead of masking another box.
     */
    private boolean skipNextChange = false;

    /**
     * True between onResume and onPause. Message 225 redraws the list only while this is set.
     */
    private boolean foreground;
    /**
     * Cleared on every checkWebAccount and set when the web login fails. It ends the token wait
     * loop in bindDevice.
     */
    private boolean webLoginFailed = false;
    public Context context;
    private Handler handler;
    /**
     * When false, the back key sends the task to the background instead of finishing, provided
     * devices exist and push notifications are on.
     */
    public boolean gcmUsed = true;
    private AlertDialog deleteDialog = null;

    private boolean liveViewInList = false; //true : live view, false : snapshot
    /**
     * Set after a drag moves a camera. exitApp passes it to disconnectAll.
     */
    private boolean orderChanged = false;
    /**
     * The list's vertical scroll, recorded on every scroll-state change.
     */
    protected int listScrollY;
    private boolean showSettingButtons = false;
    private boolean showEventButtons = false;
    /**
     * Set in onPause whenever cameras exist, so the next onResume runs a full status check and
     * reconnect, unless a push DID is pending.
     */
    private boolean reconnectOnResume = false;
    /**
     * Set from the wizard's result 1. When the matching camera connects with the default password,
     * MessageHandler shows the change-password dialog and clears this flag.
     */
    private boolean equalsDefaultPwd = false;
    public static int connectRetryTimes = 2;

    /**
     * Starts the setup wizard. Request code 5 routes its result to the wizard branch of
     * onActivityResult.
     */
    private View.OnClickListener addDeviceClick = view -> startActivityForResult(new Intent(ActivityMain.this, FragmentActivityWizard.class), 5);

    /**
     * Toggles the per-row setting overlay. It does nothing when the manager has no cameras.
     */
    private View.OnClickListener settingClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cameraManager.isEmpty()) {
                return;
            }
            showSettingButtons = !showSettingButtons;
            setSettingMode(showSettingButtons);
        }
    };

    /**
     * Toggles the per-row event buttons. setEventMode disables the add, reconnect and setting
     * buttons while this mode is on.
     */
    private View.OnClickListener eventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cameraManager.isEmpty()) {
                return;
            }
            showEventButtons = !showEventButtons;
            setEventMode(showEventButtons);
        }
    };

    /**
     * Needs at least one mapped quad slot. Otherwise it switches to setting mode, where rows show
     * their slot icons, and shows a tip instead.
     */
    private View.OnClickListener quadViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (app.getMappedCount() > 0) {
                // The quad intent is built and started from a worker thread after the manager
                // prepares quad view.
                new Thread(() -> {

                    cameraManager.prepareQuadView();
                    liveViewMode = 1;
                    CameraDevice dev;
                    Intent it = new Intent();
                    // For slots 0 to 3, the mapped DID is resolved to a camera, and its list index
                    // is stored as extra segment0 to segment3. Unmapped or unknown slots get no
                    // extra.
                    for (int i = 0; i < 4; i++) {
                        dev = DeviceManager.findCameraByDid(app.getMappedValue(i));
                        if (dev != null) {
                            // A camera still on the default security password gets no segment
                            // extra, so its slot stays empty in the quad view.
                            if (!dev.getPassword().equals(getResources().getString(R.string.device_default_security_psw))) {
                                it.putExtra("segment" + i, DeviceManager.indexOfDid(dev.getDeviceId()));
                            }
                        }
                    }
                    it.setClass(ActivityMain.this, ActivityLiveViewQuad.class);
                    // Request code 2 is shared with single live views. Its result resets the
                    // manager and may finish this screen.
                    startActivityForResult(it, 2);
                }).start();

            } else {
                settingButton.callOnClick();
                Toast.makeText(context, R.string.quad_view_tips, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Manual reconnect: checks every camera, then reconnects them all with a snapshot refresh.
     */
    private View.OnClickListener reconnectClick = view -> checkAllDevicsStatus(true, true);

    /**
     * popupMenu is null until buildPopupMenu has run, so taps before then do nothing. The menu is
     * shown before its animation style is set.
     */
    private View.OnClickListener infoClick = view -> {
        if (popupMenu == null) {
            return;
        }
        popupMenu.showAt(view);
        popupMenu.setAnimationStyle(4);
    };

    /**
     * Starts a drag of the long-pressed row. The DragState local state carries the row view, its
     * camera and the list it came from, which the drop target reads back.
     */
    AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            CameraDevice dev = (CameraDevice) parent.getItemAtPosition(position);
            DragState state = new DragState(view, dev, cameraManager.getCameras());
            view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view),
                    state,
                    0
            );
            return true;
        }
    };

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the scroll offset is kept. Per-frame onScroll calls are ignored.
            listScrollY = deviceListView.getScrollY();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Local state of a row drag, created on long press and read in DragListener's ACTION_DROP.
     */
    class DragState {
        View view;
        CameraDevice device;
        List<CameraDevice> devices;

        DragState(View v, CameraDevice d, List<CameraDevice> l) {
            view = v;
            device = d;
            devices = l;
        }
    }

    // reorders the device list by drag and drop and scrolls the list while dragging
    class DragListener implements View.OnDragListener {

        /**
         * Drag distance before auto-scroll starts: one fiftieth of the screen height, so a 1920 px
         * screen needs 38 px.
         */
        int threshold = screenHeight / 50;
        boolean scrolling = false;
        /**
         * List position of the row this listener is attached to. A drop here inserts the dragged
         * camera at this index.
         */
        int position;
        int startY, lastY;

        DragListener(int i) {
            position = i;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED: {
                    // Y values are in list coordinates: the row's top plus the touch offset inside
                    // the row.
                    startY = Math.round(v.getY()) + Math.round(event.getY());
                    break;
                }
                case DragEvent.ACTION_DRAG_LOCATION: {
                    int currentY = Math.round(v.getY()) + Math.round(event.getY());
                    // Scrolling starts only after the finger moves more than threshold from the
                    // drag start. A short drag leaves the list still.
                    if (!scrolling && Math.abs(startY - currentY) > threshold) {
                        scrolling = true;
                        lastY = currentY;
                    }
                    if (scrolling) {
                        // Each further move of more than 3 px scrolls 60 px in the direction of
                        // travel over 6 ms. That position becomes the new reference for the next
                        // step.
                        if (Math.abs(currentY - lastY) > 3) {
                            deviceListView.smoothScrollBy(currentY > lastY ? 60 : -60, 6);
                            lastY = currentY;
                        }
                    }
                    break;
                }
                case DragEvent.ACTION_DROP: {
                    DragState state = (DragState) event.getLocalState();
                    View view = state.view;
                    CameraDevice dev = state.device;
                    List<CameraDevice> list = state.devices;
                    // A dragged row view that is no longer attached has no parent. In that case
                    // there is no source adapter to notify.
                    ListView dragListView = (ListView) view.getParent();
                    DeviceListAdapter dragAdapter = dragListView == null ? null : (DeviceListAdapter) dragListView.getAdapter();

                    ListView dropListView = (ListView) v.getParent();
                    DeviceListAdapter dropAdapter = (DeviceListAdapter) dropListView.getAdapter();
                    int droppedPosition = list.indexOf(dev);
                    // Nothing moves when the camera is dropped on its own row of the manager's
                    // list. Otherwise it is removed and reinserted at position: moving A onto
                    // position 2 of [A, B, C] gives [B, C, A].
                    if (list != cameraManager.getCameras() || droppedPosition != position) {
                        orderChanged = true;
                        if (removeDevice(list, dev)) {
                            cameraManager.getCameras().add(position, dev);
                        }
                        if (dragAdapter != null) {
                            dragAdapter.notifyDataSetChanged();
                        }
                        if (dropAdapter != null) {
                            dropAdapter.notifyDataSetChanged();
                        }
                        // The new order is written to the database immediately.
                        cameraManager.saveCamerasToDb();
                    }
                    // Drop, drag end and exit restore the normal background. Entering a row tints
                    // it with translucent black.
                    v.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
                    break;
                }
                case DragEvent.ACTION_DRAG_ENDED: {
                    v.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
                    break;
                }
                case DragEvent.ACTION_DRAG_ENTERED: {
                    v.setBackgroundColor(0x30000000);
                    break;
                }
                case DragEvent.ACTION_DRAG_EXITED: {
                    v.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Dispatches on the request codes used in this class: 2 for live or quad view, 1 for device
     * settings, 5 for the wizard, 7 for password change and 11 for common settings. A result code
     * of -1 is Activity.RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results)
    {
        if (debug) {
            Log.d(logTag, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode);
        }

        if (requestCode == 2) {
            // An exit flag of 1, left by the live view, closes this screen as well. The manager is
            // reset in both cases.
            if (cameraManager.getExitFlag() == 1) {
                finish();
            }
            cameraManager.reset();
        } else if (requestCode == 1) {
            // Builds with auto_hide_setting_button leave setting mode after every return from
            // device settings.
            if (getResources().getBoolean(R.bool.auto_hide_setting_button)) {
                setSettingMode(false);
            }
            // A requested reconnect drops a live connection and sets stream mode 0. The list is
            // then redrawn.
            if (resultCode == -1) {
                int index = results.getIntExtra("P2PDev_index", -1);
                boolean reconnFlag = results.getBooleanExtra("needReconnect", false);
                CameraDevice dev = DeviceManager.getCameraAt(index);
                if (dev != null) {
                    if (reconnFlag) {
                        if (dev.isConnected()) {
                            dev.disconnect(false);
                        }
                        dev.setStreamMode(0);
                    }
                    refreshList();
                }
            } else if (resultCode == 10) {
                if (results != null) {
                    int index = results.getIntExtra("P2PDev_index", -1);
                    CameraDevice dev = DeviceManager.getCameraAt(index);
                    if (dev != null) {
                        // The countdown arrives in seconds, defaulting to 200, and is passed to
                        // reConnect in milliseconds. For example, 30 becomes 30000.
                        int count = results.getIntExtra("countdown", 200) * 1000;
                        dev.reConnect(count);
                    }
                }
            }

            // With exactly one camera, the list is redrawn without reloading and setting mode is
            // left.
            if (cameraManager.getCount() == 1) {
                showDeviceList(false);
                setSettingMode(false);
            }
            refreshList();
        } else if (requestCode == 5) {
            if (resultCode == -1) {
                if (results != null) {
                    // The wizard returns the new camera's database id. The camera is added after
                    // the AP wait time the wizard reports.
                    long resultDbId = results.getLongExtra("P2PDev_id", -1);
                    int waitApConnTime = results.getIntExtra(getString(R.string.extra_wait_ap_connected_time), 0);
                    boolean delAutoRecord = results.getBooleanExtra(getString(R.string.extra_send_token), false);
                    CameraDevice cdev = cameraManager.getCameraById(resultDbId);
                    Log.v(logTag, "RESULT_REQ_WIZARD, dbId:" + resultDbId + " wait AP time=" + waitApConnTime
                            + " send token=" + delAutoRecord + " camera is null?" + (cdev == null));
                    if (cdev != null) {
                        // The send-token extra is stored as the camera's auto-delete-recording
                        // flag.
                        cdev.isAutoDelRec = delAutoRecord;
                        cameraManager.addCameraWithDelay(cdev, waitApConnTime);
                    }
                }
            } else if (resultCode == 1) {
                // Result 1 adds the camera at once and records whether it still uses the default
                // password. MessageHandler reads that flag when the camera connects.
                if (results != null) {
                    long resultDbId = results.getLongExtra("P2PDev_id", -1);
                    equalsDefaultPwd = results.getBooleanExtra("EqualsDefaultPWD", false);
                    Log.v(logTag, "updateUI, dbId=" + resultDbId + " DefaultPWD?" + equalsDefaultPwd);
                    CameraDevice cdev = cameraManager.getCameraById(resultDbId);
                    cameraManager.addCameraWithDelay(cdev, 0);
                }
            }

            if (cameraManager.getCount() == 1) {
                showDeviceList(false);
            }

            setSettingMode(false);
        } else if (requestCode == 7) {
            if (results != null && resultCode == -1) {
                int devId = results.getIntExtra("deviceId", -1);
                int pwdType = results.getIntExtra("passwordType", -1);
                String oldPwd = results.getStringExtra("oldPwd");
                String newPwd = results.getStringExtra("newPwd");
                Log.i(logTag, "RESULT_REQ_MODIFY_PASSWORD, id:" + devId);
                // 1002 is the password type askChangeDefaultPassword passes to SetPasswordDialog;
                // other types are ignored here. Both strings are sent as bytes in the platform
                // default charset.
                if (pwdType == 1002) {
                    CameraDevice dev = DeviceManager.getCameraAt(devId);
                    if (dev != null) {
                        dev.modifyPassword(oldPwd.getBytes(), newPwd.getBytes());
                    }
                }
            }
        } else if (requestCode == 11) {
            // Result 100 reloads cameras from the database. If any are found, they are reloaded
            // and redrawn; if none, the whole main UI is rebuilt, which shows the empty layout.
            // Result 101 only redraws.
            if (resultCode == 100) {
                int camNum = cameraManager.loadCameras(context);
                if (camNum > 0) {
                    cameraManager.reloadCameras(true);
                    refreshList();
                } else {
                    initMainUi();
                }
            } else if (resultCode == 101) {
                refreshList();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.parseColor("#d37e41"));
        }

        context = this;
        app = MainApplication.getInstance();
        app.ensureUniqueId();

        handler = new MessageHandler(this);
        cameraManager = DeviceManager.getInstance(context);
        // The handler passed here receives the connection and snapshot messages handled in
        // MessageHandler.
        int ret = cameraManager.init(handler, getString(R.string.pppp_init_params));

        // Push registration runs on its own thread, so it may finish after the UI is already
        // shown.
        new Thread(() -> {
            String pst = getResources().getString(R.string.fcm_pst);
            cameraManager.setupGcm(getApplicationContext().getPackageName(),
                    getResources().getString(R.string.fcm_server_url),
                    pst,
                    MainApplication.getInstance().getUniqueId(),
                    getResources().getBoolean(R.bool.fcm_encrypt_enabled));
        }).start();
        // Common-settings switches 106 and 107 are passed to the manager as its two auto flags.
        cameraManager.setAutoFlags(CommonSettingsActivity.isSwitchOn(106), CommonSettingsActivity.isSwitchOn(107));

        logger = DeviceLogger.getInstance().setLogDir(getFilesDir().getPath());
        // The crash handler is installed only if one is not already present, so recreating this
        // activity does not stack handlers.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
                    this, ActivityMain.class, app, logger.getLogDir(), null));
        }

        // permitAll turns off every StrictMode thread check. Main-thread disk and network work,
        // such as the database reads in isPinLockEnabled, is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Sizes use integer division. A 1080 px wide screen gives full heights of 810 (4:3) and
        // 607 (16:9), an item width of 1068, and item heights of 801 and 600.
        int margin = 12;
        fullWidth = screenWidth;
        fullHeight43 = fullWidth * 3 / 4;
        fullHeight169 = fullWidth * 9 / 16;
        itemWidth = screenWidth - margin;
        itemHeight43 = itemWidth * 3 / 4;
        itemHeight169 = itemWidth * 9 / 16;
        if (!cameraManager.isNetworkAvailable()) {
            AlertUtils.showToast(this, getText(R.string.tips_no_network).toString());
        }
        Log.i(logTag, "OnCreate, P2P API Ver="
                + ByteUtil.formatVersion(PPPP_APIs.ms_verAPI) + " Init:" + ret
                + " Network Available:" + cameraManager.isNetworkAvailable() + " device count=" + cameraManager.getCount()
                + "\n" + "density=" + displayMetrics.density + ", w=" + screenWidth + ",h=" + screenHeight);

        // pin lock checking
        boolean isPwdVerifyNeeded = isPinLockEnabled();
        // Biometrics are used only when enabled in the app, permitted and supported; otherwise the
        // PIN dialog is shown. Cancel or failure closes the activity, while an error only shows a
        // toast.
        if (isPwdVerifyNeeded) {
            boolean enabledBiometric = MainApplication.getInstance().isBiometricEnabled();
            boolean isGranted = PermissionChecker.isPermissionGranted(context, android.Manifest.permission.USE_BIOMETRIC);
            if (enabledBiometric && isGranted && BiometricSupport.getInstance(this).isSupported()) {
                BiometricSupport BS = BiometricSupport.getInstance(this);
                BS.authenticate(new BiometricSupport.BiometricCallback() {
                    @Override
                    public void onUsePassword() {
                        showPinLockDialog();
                    }

                    @Override
                    public void onSuccess() {
                        initAfterLogin();
                        showState(R.string.biometric_dialog_state_succeeded);
                    }

                    @Override
                    public void onCancel() {
                        finish();
                        showState(R.string.biometric_dialog_state_cancel);
                    }

                    @Override
                    public void onFailed() {
                        finish();
                        showState(R.string.biometric_dialog_state_failed);
                    }

                    @Override
                    public void onError(int errarCode, String error) {
                        showState(R.string.biometric_dialog_state_error);
                    }

                    private void showState(int text) {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                showPinLockDialog();
            }
        } else {
            initAfterLogin();
        }
        // Both permission checks run whether or not the lock has been passed.
        requestBatteryOptimization();
        checkOverlayPermission();
    }

    /**
     * Destroying the screen disconnects every camera through exitApp.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        exitApp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears notifications 0 and 1; id 0 is the one posted by showNotification. With
        // cameras present, push notifications on and gcmUsed false, the task moves to the
        // background instead of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelNotifications();
            if (cameraManager.getCount() > 0 && (app.isGcmNotificationEnabled()) && !gcmUsed) {
                moveTaskToBack(true);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A push intent delivered to the running screen records its DID. The live view opens here
        // only after the lock was passed; otherwise the PIN success branch of message 6000 opens
        // it.
        handleFcmIntent(intent);
        if (unlocked && cameraManager.hasFcmDid()) {
            startSelectedLiveView(cameraManager.getFcmDid());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // exit
        if (item.getItemId() == 1) {
            // Id 1 is the exit item added in onPrepareOptionsMenu.
            exitApp();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
        if (cameraManager.getCount() > 0) {
            reconnectOnResume = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The exit item is added once. Later calls find the menu non-empty.
        if (menu.size() == 0) {
            menu.add(0, 1, 1, getText(R.string.opt_menuItem_exit).toString()).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // Clears the live-view flag that goLiveView sets on the manager.
        cameraManager.setLiveViewActive(false);
        // A pending push DID takes precedence over the reconnect check.
        if (unlocked && cameraManager.hasFcmDid()) {
            startSelectedLiveView(cameraManager.getFcmDid());
        } else if (reconnectOnResume) {
            checkAllDevicsStatus(false, true);
        }
        Log.i(logTag, "onResume, count=" + cameraManager.getCount() + " reconnect all:" + reconnectOnResume);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a failed web login is retried each time the screen becomes
        // visible.
        checkWebAccount();
    }
    /**
     * On API 29 and above, checks overlay permission with Settings.canDrawOverlays. If that method
     * is missing, it falls back to AppOpsManager.checkOp by reflection, and if the fallback also
     * fails, nothing is shown. The non-cancelable tip linking to the overlay settings page appears
     * only when permission is missing and push notifications are enabled.
     */
    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT > 28) {
            boolean ok = false;
            try {
                ok = Settings.canDrawOverlays(this);
            } catch (NoSuchMethodError e) {
                AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                try {
                    Method method = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                    Integer result = (Integer) method.invoke(opsManager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                    ok = result == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            }
            if (!ok && app.isGcmNotificationEnabled()) {
                LayoutInflater inflater = getLayoutInflater();
                // Inflate the layout
                View dialogView = inflater.inflate(R.layout.tips_dialog, null);
                ((TextView) dialogView.findViewById(R.id.tv_tips_title)).setText(getText(R.string.tips));
                ((TextView) dialogView.findViewById(R.id.tv_tips_content)).setText(getText(R.string.appDrawOverlayTips));
                AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                alert.setView(dialogView);
                alert.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                });
                alert.setCancelable(false)
                        .create()
                        .show();
            }
        }
    }
    /**
     * With no stored account, or with a token already held, the menu is built at once. Otherwise a
     * login starts: success rebuilds the menu on the UI thread so the token-dependent cloud item
     * can appear, and failure sets webLoginFailed.
     */
    private void checkWebAccount() {
        webLoginFailed = false;
        JswOmgWebController omg = WebCredentials.getInstance(this);
        String account = WebCredentials.getWebAccount(this);
        String pwd = WebCredentials.getWebPassword(this);
        Log.d(logTag, "checkWebAccount, account=" + account + " isLogin=" + omg.hasToken());
        if (account == null || account.length() <= 0 || omg.hasToken()) {
            buildPopupMenu();
            return;
        }

        omg.setCallback(new WebCallback() {
            @Override
            public void onLoginSuccess() {
                runOnUiThread(() -> buildPopupMenu());
            }

            @Override
            public void onLoginFailure(ResultCode resultCode) {
                webLoginFailed = true;
            }

            @Override
            public void onEnrollFailure(ResultCode resultCode) {
            }

            @Override
            public void onEnrollSuccess() {
            }
        });
        DebugLog.debug(logTag, "Try to Login Web");
        omg.login(account, pwd);
    }
    /**
     * Binds the buttons and list of R.layout.main by id, so it must follow setContentView with
     * that layout, as showDeviceList does.
     */
    private void initMainViews() {
        addDeviceButton = (Button) findViewById(R.id.img_add_device);
        addDeviceButton.setOnClickListener(addDeviceClick);
        settingButton = (Button) findViewById(R.id.img_setting);
        settingButton.setOnClickListener(settingClick);
        // Builds without the bottom event button hide its container and leave eventButton null.
        // setSettingMode checks for that null.
        if (getResources().getBoolean(R.bool.bottom_event_button_visible)) {
            eventButton = (Button) findViewById(R.id.img_event);
            eventButton.setOnClickListener(eventClick);
        } else {
            findViewById(R.id.ll_img_event).setVisibility(View.GONE);
        }
        quadViewLayout = (LinearLayout) findViewById(R.id.ll_img_quad_view);
        quadViewButton = (Button) findViewById(R.id.img_quad_view);
        quadViewButton.setOnClickListener(quadViewClick);
        // manual reconnect all devices
        reconnectButton = (Button) findViewById(R.id.img_reconn);
        reconnectButton.setOnClickListener(reconnectClick);
        ((Button) findViewById(R.id.img_info)).setOnClickListener(infoClick);
        deviceListAdapter = new DeviceListAdapter(this);
        deviceListView = (ListView) findViewById(R.id.lst_cams);
        deviceListView.setAdapter(deviceListAdapter);
        deviceListView.setOnItemLongClickListener(itemLongClick);
        deviceListView.setOnScrollListener(scrollListener);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // Pull-to-refresh runs the full status check. reconnectAllDevices stops the spinner when
        // it finishes.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            checkAllDevicsStatus(true, true);
        });
    }

    /**
     * Returns 0 if the package lookup fails. A stored version then never counts as older, so
     * showGdprIfNeeded prompts only when agreement is missing.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Rebuilds the quick-action menu from scratch on each call, and each MenuAction id matches a
     * case in the select listener. Optional items depend on build booleans, biometric support, the
     * app name and, for cloud management, a web token, so checkWebAccount rebuilds the menu after
     * login.
     */
    private void buildPopupMenu() {
        MenuAction gdprAction, pinLockAction, biometricAction, notifyAction, hwDecodeAction, cloudAction, jcloudAction;
        pinLockAction = new MenuAction(1, getString(R.string.menu_title_pin_lock),
                ContextCompat.getDrawable(context, R.drawable.ic_info_pinklock));
        biometricAction = new MenuAction(9, getString(R.string.biometric),
                ContextCompat.getDrawable(context, R.drawable.ic_info_pinklock));
        notifyAction = new MenuAction(2, getString(R.string.optEventNotify),
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));
        hwDecodeAction = new MenuAction(3, getString(R.string.txtVideoHwDecodeEnable),
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));
        cloudAction = new MenuAction(6, getString(R.string.txtCloudManagement),
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));
        jcloudAction = new MenuAction(10, getString(R.string.txtCloudManagement),
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));
        gdprAction = new MenuAction(4, getString(R.string.optGDPR),
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));
        MenuAction aboutAction = new MenuAction(5, getString(R.string.optAbout),
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));

        commonSettingsAction = new MenuAction(7, "Common Settings",
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));

        new MenuAction(8, "Bug report",
                ContextCompat.getDrawable(context, R.drawable.ic_info_about));
        popupMenu = new QuickActionMenu(this, 1);
        popupMenu.addActionItem(pinLockAction);

        if (getResources().getBoolean(R.bool.settingBiometricVerification)
                && BiometricSupport.getInstance(this).isSupported())
            popupMenu.addActionItem(biometricAction);
        // One build, identified by its app name, leaves out the notification toggle.
        if (!getString(R.string.app_name).equals("TVAC16000"))
            popupMenu.addActionItem(notifyAction);
        popupMenu.addActionItem(hwDecodeAction);
        if (getResources().getBoolean(R.bool.cloud_management_enabled) &&
                WebCredentials.getInstance(this).hasToken()) {
            popupMenu.addActionItem(cloudAction);
        }
        if (getResources().getBoolean(R.bool.jcloud_management_enabled)) {
            popupMenu.addActionItem(jcloudAction);
        }
        if (getResources().getBoolean(R.bool.gdpr_enabled))
            popupMenu.addActionItem(gdprAction);
        popupMenu.addActionItem(aboutAction);
        popupMenu.setOnActionSelectListener(new QuickActionMenu.ActionSelectListener() {
            @Override
            public void onActionSelected(QuickActionMenu source, int pos, int actionId) {
                switch (actionId) {
                    // Cases 6 and 10 open the cloud screens with request codes 12 and 13. Case 7
                    // uses 11, whose result reloads or redraws the list.
                    case 1: // pin lock
                        startActivity(new Intent()
                                .setClass(ActivityMain.this, ActivityPasscodeLock.class));
                        break;
                    case 2: // notify
                        notifyToggle();
                        break;
                    case 3: // HW decode
                        hwDecodeToggle();
                        break;
                    case 4:
                        showTermsDialog(true);
                        break;
                    case 5:
                        showAboutDialog();
                        break;
                    case 6:
                        startActivityForResult(new Intent()
                                        .setClass(ActivityMain.this, AdvGuideStorageActivity.class)
                                        .putExtra(getString(R.string.btn_device_management), true),
                                12);
                        break;
                    case 7: // common settings
                        startActivityForResult(new Intent()
                                        .setClass(ActivityMain.this, CommonSettingsActivity.class),
                                11);
                        break;
                    case 8: // bug report
                        sendBugReport();
                        buildPopupMenu();
                        break;
                    case 9: // biometric
                        biometricToggle();
                        break;
                    case 10:
                        startActivityForResult(new Intent()
                                        .setClass(ActivityMain.this, JCloudManagerActivity.class)
                                        .putExtra(getString(R.string.btn_device_management), true),
                                13);
                        break;
                    default:
                        break;
                }
            }

            // Each toggle opens a checkbox dialog that writes the app setting as soon as the box
            // changes. OK only closes the dialog.
            private void biometricToggle() {
                showToggleDialog(R.string.biometric,
                        R.string.dialog_biometric_verify_Password,
                        app.isBiometricEnabled(),
                        (dialog, which, isChecked) -> {
                            Log.d(logTag, "set biometric to " + (isChecked ? "On" : "Off"));
                            app.setBiometricEnabled(isChecked);
                        });
            }

            private void hwDecodeToggle() {
                showToggleDialog(R.string.txtVideoHwDecodeEnable,
                        R.string.txtVideoHwDecodeEnable,
                        app.isLiveViewHwDecodeEnabled(),
                        (dialog, which, isChecked) -> app.setLiveViewHwDecodeEnabled(isChecked));
            }

            private void notifyToggle() {
                showToggleDialog(R.string.notify_setting,
                        R.string.enable_event_nofity2,
                        app.isGcmNotificationEnabled(),
                        (dialog, which, isChecked) -> app.setGcmNotificationEnabled(isChecked));
            }

            private void showAboutDialog() {
                String title = String.format("%s", getText(R.string.app_name).toString());
                String version = "V" + appVersion;
                AlertDialog dialog = new AboutDialog(ActivityMain.this, title, version, null);
                dialog.setOnDismissListener(dialog1 -> {
                    // Common Settings is added when the About dialog closes with
                    // showCommonSettings set. containsAction keeps it from being added twice.
                    if (showCommonSettings && !popupMenu.containsAction(commonSettingsAction)) {
                        popupMenu.addActionItem(commonSettingsAction);
                        showCommonSettings = false;
                    }
                });
                dialog.show();
            }

            private void showToggleDialog(int title,
                                          int content,
                                          boolean isChecked,
                                          DialogInterface.OnMultiChoiceClickListener listener) {
                AlertDialog dialog = new AlertDialog.Builder(ActivityMain.this, AlertDialog.THEME_HOLO_LIGHT).create();
                LayoutInflater inflater = getLayoutInflater();
                // Inflate the layout
                View dialogView = inflater.inflate(R.layout.quick_action_choice, null);
                ((TextView) dialogView.findViewById(R.id.tv_tips_title)).setText(getText(title));
                ((TextView) dialogView.findViewById(R.id.tv_tips_content)).setText(getString(content));
                CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cb_right_setting);
                cb.setChecked(isChecked);
                // The listener is called with a null dialog and index 0. Only the checked state is
                // passed through.
                cb.setOnCheckedChangeListener((buttonView, isChecked1) -> listener.onClick(null, 0, isChecked1));
                ((TextView) dialogView.findViewById(R.id.tv_tips_ok)).setOnClickListener(view -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
                dialog.setView(dialogView);
                dialog.show();
            }

            // Reads the trace log with the app name and version and does nothing when there is
            // none. The log is cleared before the chooser opens, so it is gone even if no mail is
            // sent.
            void sendBugReport() {
                StringBuilder msg = logger.getTraceLog(
                        getString(R.string.app_name), appVersion);
                if (msg == null) {
                    return;
                }
                logger.clearTraceLog();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String text = "Mail this to bugreport@mail.example: \n" + msg;
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreport@mail.example"});
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
                sendIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendIntent, "Report bug using"));
            }
        });

        popupMenu.setMenuCallback(() -> {

        });
    }

    /**
     * The quad button shows only when cameras exist and the build enables quad view.
     */
    private void updateQuadViewButton() {
        quadViewLayout.setVisibility(cameraManager.getCount() > 0 && getResources()
                .getBoolean(R.bool.quad_view_enabled) ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the content with the no-device layout and binds only its add button. A long press
     * on viewLoadDb imports camera.db from the app-name folder under the record directory; on
     * success the list is reloaded and shown, and on failure the press is not consumed.
     */
    private void showEmptyLayout() {
        setContentView(R.layout.main_0dev);
        addDeviceButton = (Button) findViewById(R.id.img_add_device);
        addDeviceButton.setOnClickListener(addDeviceClick);
        setSettingMode(false);
        View vLoadDb = findViewById(R.id.viewLoadDb);
        vLoadDb.setOnLongClickListener(view -> {
            String path = CameraDevice.getRecordDir()
                    + File.separator + getResources().getString(R.string.app_name)
                    + File.separator + "camera.db";
            CameraDatabase db = CameraDatabase.getInstance(context);
            if (db.importDatabase(context.getApplicationContext(), path)) {
                showDeviceList(true);
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Does nothing before initMainViews has created the adapter. Otherwise getView rebinds every
     * visible row.
     */
    private void refreshList() {
        BaseAdapter adapter = deviceListAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private boolean removeDevice(List<CameraDevice> list, CameraDevice dev) {
        return list.remove(dev);
    }

    /**
     * The dialog cannot be cancelled. OK records agreement and the current version code; Details
     * opens the terms dialog, where the agree text appears after scrolling to the end.
     */
    private void showPrivacyPolicy() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alert.setTitle(getText(R.string.privacy_policy));
        alert.setMessage(R.string.privacy_policy_content);
        alert.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)),
                (dialog, which) -> {
                    app.setGdprAgreed(true);
                    app.setPreviousVersionCode(getAppVersionCode());
                });
        alert.setNegativeButton(TextUtil.format(getText(R.string.btn_details)),
                (dialog, which) -> showTermsDialog(false));
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A false result from reconnectAll is reported as no network. The swipe spinner is stopped in
     * every case.
     */
    private void reconnectAllDevices(boolean refreshSnapshot) {
        if (debug) {
            Log.d(logTag, "reconnAllDevices, refresh snapshot:" + refreshSnapshot);
        }
        if (!cameraManager.reconnectAll(refreshSnapshot, false)) {
            AlertUtils.showToast(this, getText(R.string.tips_no_network).toString());
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Shown when the announcement is enabled and either nothing has been agreed yet or the
     * installed version code exceeds the one recorded at agreement, such as 42 against a stored
     * 41.
     */
    private void showGdprIfNeeded() {
        if (getResources().getBoolean(R.bool.gdpr_announcement_enabled) &&
                (!app.isGdprAgreed()
                        || getAppVersionCode() > app.getPreviousVersionCode())) {
            showPrivacyPolicy();
        }
    }

    /**
     * Event mode disables add, reconnect and setting. Setting mode disables add, reconnect, event
     * and quad. Each redraws the list so rows show or hide their buttons.
     */
    private void setEventMode(boolean mode) {
        showEventButtons = mode;
        if (addDeviceButton != null) {
            addDeviceButton.setEnabled(!mode);
        }
        if (reconnectButton != null) {
            reconnectButton.setEnabled(!mode);
        }
        if (settingButton != null) {
            settingButton.setEnabled(!mode);
        }
        refreshList();
    }

    private void setSettingMode(boolean mode) {
        showSettingButtons = mode;
        if (addDeviceButton != null) {
            addDeviceButton.setEnabled(!mode);
        }
        if (reconnectButton != null) {
            reconnectButton.setEnabled(!mode);
        }
        if (eventButton != null) {
            eventButton.setEnabled(!mode);
        }
        if (quadViewButton != null) {
            quadViewButton.setEnabled(!mode);
        }
        refreshList();
    }

    /**
     * Clears notification ids 0 and 1. Other ids are left alone.
     */
    private void cancelNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(0);
        nm.cancel(1);
    }

    /**
     * On API 23 and above, only if the request permission is granted: opens the system prompt when
     * the app is not yet exempt from battery optimization. Any exception is only printed.
     */
    private void requestBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionChecker.isPermissionGranted(
                    this, android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                return;
            }
            try {
                Intent intent = new Intent();
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
                String packageName = getApplicationContext().getPackageName();
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // reads the PIN lock parameter; a value starting with '1' means the lock is on
    private boolean isPinLockEnabled() {
        // On first run, an empty parameter row is inserted, so the lock starts off. Otherwise the
        // stored row is read. A value of "11234" means locked with PIN 1234.
        CameraDatabase db = CameraDatabase.getInstance(this);
        int count = db.getTabParaCount();
        System.out.println(" getCountFromTabPara(), nNum=" + count);
        if (count <= 0) {
            tabParaId = CameraDatabase.insertTabPara(this, "");
            System.out.println(" getCountFromTabPara(), m_tabPara_id=" + tabParaId);
            pinLockValue = "";
        } else {
            TabParam param = db.getTabPara();
            tabParaId = param.getId();
            pinLockValue = param.getValue();
        }
        // The database is closed before the decision is returned.
        db.close();
        return pinLockValue.length() != 0 && pinLockValue.charAt(0) == '1';
    }

    /**
     * Redraws the list, then checks each connected camera: qualifying ones are bound to the web
     * account, a missing receive thread is logged, and a camera whose state is 5006 is
     * disconnected with the first flag passed on. Every camera is then reconnected, whether or not
     * any was connected.
     */
    private void checkAllDevicsStatus(boolean isOnResume, boolean refreshSnapshot) {
        boolean findActivedDev = false;
        refreshList();
        for (CameraDevice dev : cameraManager.getCameras()) {
            boolean isConn = dev.isConnected();
            DebugLog.verbose(logTag, "checkAllDevicsStatus, " + dev.getDisplayName()
                    + " isConnected:" + isConn + " isAuthorize:" + dev.authorized()
                    + " isRecvIOCtrlAliv:" + dev.connectThread());
            // connect state
            if (isConn) {
                findActivedDev = true;
                if (dev.isRunning() && dev.capabilities()) {
                    bindDevice((P2PDevice) dev);
                }
                if (!dev.connectThread()) {
                    Log.e(logTag, "checkAllDevicsStatus, " + dev.getDisplayName() + " is connected but recvIoCtrl not alive....!!!");
                }
                if (dev.getNetInfo == 5006) {
                    dev.disconnect(isOnResume);
                }
            }
        }
        if (!findActivedDev) {
            Log.w(logTag, "checkAllDevicsStatus, all devices disconnected.");
        }
        reconnectAllDevices(refreshSnapshot);
    }

    /**
     * Maps event types 0 to 5 to their strings. Any other value gives an empty string.
     */
    public static String getEventTypeText(Context context, byte evtType) {
        String evt = "";
        switch (evtType) {
            case 0:
                evt = context.getText(R.string.evttype_all).toString();
                break;
            case 1:
                evt = context.getText(R.string.evttype_motion_detection).toString();
                break;
            case 2:
                evt = context.getText(R.string.evttype_io_alarm).toString();
                break;
            case 3:
                evt = context.getText(R.string.evttype_video_lost).toString();
                break;
            case 4:
                evt = context.getText(R.string.evttype_video_resume).toString();
                break;
            case 5:
                evt = context.getText(R.string.evttype_sd_fault).toString();
                break;
        }
        return evt;
    }

    /**
     * Codes 5003 to 5006 use the disconnected colour and 5099 the connected blue. Every other code
     * is black.
     */
    public static int getStatusColor(Context context, int code) {
        int color = context.getResources().getColor(R.color.black);
        switch (code) {
            case 5003:
            case 5004:
            case 5005:
            case 5006:
                color = context.getResources().getColor(R.color.status_disconnected);
                break;

            case 5099:
                color = context.getResources().getColor(R.color.blue_connect_status);
                break;
        }
        return color;
    }

    /**
     * Remeasures the shared displayMetrics and compares width with height, so a square display
     * counts as landscape.
     */
    public static boolean isPortrait(Activity host) {
        host.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels < displayMetrics.heightPixels;
    }

    /**
     * Runs once access is granted: builds the UI (which creates the notification channels), posts
     * the version notification and records any push device id from the launch intent.
     */
    protected void initAfterLogin() {
        unlocked = true;
        initMainUi();
        showNotification(String.format("Current Ver:%s", appVersion));
        // The launch intent's push DID is recorded after the UI exists. Because unlocked is
        // already true, onResume or the PIN branch can open its live view.
        handleFcmIntent(getIntent());
    }

    /**
     * Starts from the session-closed text, which any unlisted code keeps. So does 5005 unless
     * showConnectFailInfo is set. For example, 5001 gives info_connecting and 5099 gives
     * info_connected.
     */
    public static String getStatusText(Context context, int code) {
        String info = context.getString(R.string.info_session_closed);
        switch (code) {
            case 5001:
                info = context.getString(R.string.info_connecting);
                break;
            case 5099:
                info = context.getString(R.string.info_connected);
                break;

            case 5002:
                info = context.getString(R.string.tips_no_network);
                break;

            case 5003:
                info = context.getString(R.string.info_connect_wrong_did);
                break;

            case 5004:
                info = context.getString(R.string.info_connect_wrong_pwd);
                break;

            case 5005:
                if (showConnectFailInfo) {
                    info = context.getString(R.string.info_connect_fail);
                }
                break;
        }
        return (info);
    }
    /**
     * From the menu, isEnableBtnAgree is true: the GDPR action bar shows and the agree text stays
     * hidden. From the privacy dialog it is false: the agree text appears once the page is
     * scrolled to the bottom, and tapping it records agreement. The dialog can only be closed with
     * its back button.
     */
    private void showTermsDialog(boolean isEnableBtnAgree) {
        AlertDialog dialog = DialogHelper.showFullscreenDialog(context, R.layout.tems_and_conditions);
        View llGdprActionBar = dialog.findViewById(R.id.gdprActionBar);
        llGdprActionBar.setVisibility(isEnableBtnAgree ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.actionBarBtnBack).setOnClickListener(view -> {
            dialog.dismiss();
        });
        TextView tvAgree = (TextView) dialog.findViewById(R.id.textViewAgree);
        tvAgree.setVisibility(View.GONE);
        tvAgree.setOnClickListener(view -> {
            app.setGdprAgreed(true);
            app.setPreviousVersionCode(getAppVersionCode());
            dialog.dismiss();
        });
        String url = getGdprUrl(getString(R.string.gdpr_announcement_us));
        ScrollWebView webView = new ScrollWebView(context);
        webView.loadUrl(url);
        // the agree button shows up once the text is scrolled to the bottom
        webView.setOnScrollChangeListener(new ScrollWebView.OnScrollChangeListener() {
            @Override
            public void onScrolling(int l, int t, int oldl, int oldt, float percent) {

            }

            @Override
            public void onScrollTop(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onScrollBottom(int l, int t, int oldl, int oldt) {
                if (!isEnableBtnAgree)
                    tvAgree.setVisibility(View.VISIBLE);
            }
        });
        LinearLayout llPolicyView = (LinearLayout) dialog.findViewById(R.id.policyView);
        llPolicyView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(false);
    }
    private String getGdprUrl(String base) {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        String url = "file:///android_asset/" + base + "_" + lang + ".htm";
        try {
            String[] fileLists = getResources().getAssets().list("");
            String[] files = Arrays.asList(fileLists).toArray(new String[fileLists.length]);
            for (String file : files) {
                if (url.contains(file)) {
                    return url;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        url = "file:///android_asset/" + base + "_en" + ".htm";
        Log.d(logTag, "checkMultiLangFromAssets, iso3Lang=" + lang + " html doc=" + url);
        return (url);
    }

    /**
     * Ignores null intents and intents without the push DID extra. Otherwise the DID is handed to
     * DeviceManager.parseFcmInfo.
     */
    private void handleFcmIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String did = intent.getStringExtra(getString(R.string.extra_fcm_did));
        if (did == null) {
            return;
        }
        DeviceManager.parseFcmInfo(did);
    }

    /**
     * Opens live view for a DID, first stopping any pending one-picture grab. Without hardware
     * decoding, the camera is prepared synchronously on the calling thread, because the Runnable
     * is run directly rather than started. A ready camera opens at once; otherwise readiness is
     * polled every 200 ms for up to 5 s, ending in a busy toast.
     */
    private void startSelectedLiveView(String deviceId) {
        CameraDevice dev;
        dev = DeviceManager.findCameraByDid(deviceId);
        if (dev == null) {
            Log.e(logTag, "startSelectedLiveView,deviceId = " + deviceId + " ms_devs size:" + cameraManager.getCount());
            return;
        }
        Log.d(logTag, "startSelectedLiveView,  camera name:"  + dev.getName());
        if (dev.isOnePicPending())
            dev.stopGetOnePicFromRealStream();

        final CameraDevice cdev = dev;

        if (!MainApplication.getInstance().isLiveViewHwDecodeEnabled()) {
            new Runnable() {
                @Override
                public void run() {
                    cameraManager.prepareCamera(cdev);
                }
            }.run();
        }

        if (cdev.isReady()) {
            goLiveView(cdev);
            return;
        }

        final ProgressDialog pDlg = ProgressDialog.show(context,
                getString(R.string.btn_load),
                getString(R.string.btn_load) + "...", true);

        // waits up to 5 s for the device to become ready
        new CountDownTimer(5000L, 200L) {
            @Override
            public void onTick(long mtime) {
                if (cdev.isReady()) {
                    goLiveView(cdev);
                    if (pDlg != null && pDlg.isShowing())
                        pDlg.dismiss();
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                if (pDlg != null && pDlg.isShowing())
                    pDlg.dismiss();
                Toast.makeText(ActivityMain.this.context, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    /**
     * Posts notification id 0 on the common channel; tapping it brings this activity back through
     * SINGLE_TOP and CLEAR_TOP. Android 12 and later require the mutability flag on a
     * PendingIntent, hence FLAG_IMMUTABLE.
     */
    private void showNotification(String text) {
        Intent notificationIntent = new Intent(this, ActivityMain.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requst_code = 0;
        @SuppressLint("WrongConstant")
        PendingIntent contentIntent = PendingIntent.getActivity(context, requst_code, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String CHANNEL_ID = getString(R.string.common_notification_channel_id); //notification channel id
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);  //notification builder

        notificationBuilder.setSmallIcon(R.mipmap.logo);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(text);
        notificationBuilder.setContentIntent(contentIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        nm.notify(0, notificationBuilder.build());
    }

    /**
     * On API 26 and above, registers the common, event and calling channels at low, default and
     * high importance, and deletes fcm_default_channel. Re-creating an existing channel does not
     * change its importance, so repeated calls from initMainUi leave user settings as they are.
     */
    public void createNotificationChannels() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            NotificationChannel channel =
                    new NotificationChannel(getString(R.string.common_notification_channel_id),
                            getString(R.string.common_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            channel = new NotificationChannel(getString(R.string.event_notification_channel_id),
                    getString(R.string.event_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            channel = new NotificationChannel(getString(R.string.calling_notification_channel_id),
                    getString(R.string.calling_notification_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            notificationManager.deleteNotificationChannel("fcm_default_channel");
        }
    }

    /**
     * Called after unlocking and when common settings find no cameras. The GDPR check runs first;
     * channels are created after the layout is chosen.
     */
    protected void initMainUi() {
        showGdprIfNeeded();
        if (cameraManager.loadCameras(context) > 0) {
            showDeviceList(true);
        } else {
            showEmptyLayout();
        }
        createNotificationChannels();
    }

    /**
     * With isReload, cameras are re-read before counting. Any count above zero gets the full
     * layout, views, quad button and menu; zero gets the empty layout.
     */
    private void showDeviceList(boolean isReload) {
        if (isReload) {
            cameraManager.reloadCameras(false);
        }
        if (cameraManager.getCount() > 0) {
            setContentView(R.layout.main);
            initMainViews();
            updateQuadViewButton();
            buildPopupMenu();
        } else {
            showEmptyLayout();
        }
    }

    /**
     * Disconnects every camera, passing whether the order changed, then resets the manager and
     * finishes. It runs again from onDestroy after the exit menu item.
     */
    protected void exitApp() {
        if (debug) {
            Log.d(logTag, "exitApp(): ");
        }
        cameraManager.disconnectAll(orderChanged);
        cameraManager.reset();
        finish();
    }

    /**
     * A non-cancelable dialog that keeps the screen on and the keyboard visible. Typed digits go
     * to the hidden EditText; PasscodeTextWatcher masks the boxes, and after four digits message
     * 6000 makes MessageHandler compare the input with the stored PIN.
     */
    protected void showPinLockDialog() {
        pinLockDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        pinLockDialog.setCancelable(false);
        pinLockDialog.setTitle(R.string.pin_lock_verify_title);
        View passcodeLockView = pinLockDialog.getLayoutInflater().inflate(R.layout.passcodelock, null);
        pinLockDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pinLockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        pinLockDialog.setView(passcodeLockView);
        passcodeLockView.findViewById(R.id.PinLockTitle).setVisibility(View.GONE);
        passcodeLockView.findViewById(R.id.llPinLockChkBox).setVisibility(View.GONE);
        TextView pinlockTips = (TextView) passcodeLockView.findViewById(R.id.passlock_tips);
        pinHiddenInput = (EditText) passcodeLockView.findViewById(R.id.passlock_editTextHide);
        pinDigits[0] = (EditText) passcodeLockView.findViewById(R.id.passlock_editText1);
        pinDigits[1] = (EditText) passcodeLockView.findViewById(R.id.passlock_editText2);
        pinDigits[2] = (EditText) passcodeLockView.findViewById(R.id.passlock_editText3);
        pinDigits[3] = (EditText) passcodeLockView.findViewById(R.id.passlock_editText4);
        pinlockTips.setText(getText(R.string.pin_lock_verify));
        pinHiddenInput.addTextChangedListener(new PasscodeTextWatcher());
        // Steps pinIndex back and clears that box, never going below 0. The Back key finishes the
        // activity, since the dialog itself cannot be cancelled.
        pinHiddenInput.setOnKeyListener((v, keyCode, event) -> {
            // handle backspace even when edittext is empty
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                --pinIndex;
                if (pinIndex < 0) {
                    skipNextChange = false;
                    pinIndex = 0;
                } else {
                    pinDigits[pinIndex].setText("");
                    skipNextChange = true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
            return false;
        });
        for (int i2 = 0; i2 < 4; i2++) {
            // Touching any box moves focus to the hidden input and forces the keyboard open, so
            // every keystroke lands in pinHiddenInput.
            pinDigits[i2].setOnTouchListener((v, event) -> {
                pinHiddenInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinHiddenInput.findFocus(), InputMethodManager.SHOW_FORCED);
                v.performClick();
                return false;
            });
        }
        pinLockDialog.show();
    }

    /**
     * Marks the camera as current and live view as active, then opens the live-view screen chosen
     * by isRunning with request code 2. That result resets the manager.
     */
    private void goLiveView(CameraDevice dev) {
        Log.v(logTag,"goLiveView, is ov series=" + dev.isRunning());
        cameraManager.setCurrentCamera(dev);
        cameraManager.setLiveViewActive(true);
        liveViewMode = 1;

        Intent it = new Intent();
        it.setClass( ActivityMain.this,  dev.isRunning() ? ActivityScLiveView.class : ActivityLiveView.class);
        startActivityForResult(it, 2);
    }

    /**
     * Receives manager messages on the main thread. msg.obj is the camera, and an optional byte
     * array under "data" carries payloads.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        private WeakReference<ActivityMain> activityRef;
        // for one device
        CameraDevice currentDevice = null;

        MessageHandler(final ActivityMain activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the referenced activity has been collected.
            if (activityRef.get() == null) {
                return;
            }
            // Every message replaces currentDevice with msg.obj. Message 6000, sent by
            // sendEmptyMessageDelayed, carries none.
            currentDevice = (CameraDevice) msg.obj;
            byte[] data = msg.getData() == null ? null : msg.getData().getByteArray("data");
            switch (msg.what) {
                case 225:
                    if (foreground) {
                        refreshList();
                    }
                    break;
                case 189: {
                    refreshList();
                    break;
                }

                // For a running camera, the pending one-picture grab is stopped before the list
                // redraws.
                case 5210:
                    if (currentDevice != null && currentDevice.isRunning()) {
                        currentDevice.stopGetOnePicFromRealStream();
                    }
                    refreshList();
                    break;

                case 5214: {
                    if (debug)
                        Log.d(logTag, "handler, " + currentDevice.getDisplayName() + " GET_ONE_PIC_TIMEOUT");
                    break;
                }
                case 5216: {
                    refreshList();
                    break;
                }
                // For 5007, the camera is disconnected, the P2P layer is reinitialized with the
                // same init params as onCreate, and every camera is reconnected, all on a worker
                // thread.
                case 5007: {
                    if (currentDevice != null) {
                        Log.e(logTag, currentDevice.deviceId + " CONN_INFO_NOT_INITIALIZED");
                        new Thread(() -> {
                            currentDevice.abnormalDisconnect();
                            CameraDevice.reinitialize(getResources().getString(R.string.pppp_init_params));
                            reconnectAllDevices(true);
                        }).start();
                    }
                    break;
                }
                case 5006: {
                    if (currentDevice != null) {
                        Log.e(logTag, "SESSION_CLOSED " + currentDevice.deviceId + " will abnormalDisconn");
                        // && binds tighter than ||. The camera is disconnected when isRunning is
                        // true, or when common switch 108 is off and the camera is not in live
                        // view.
                        if (currentDevice.isRunning() || !CommonSettingsActivity.isSwitchOn(108)
                                && !currentDevice.enterLiveView) {
                            currentDevice.abnormalDisconnect();
                        }
                        // An unauthorized camera stops here. Otherwise control falls through to
                        // the status update below.
                        if (currentDevice.isNotAuth()) {
                            break;
                        }
                    }
                }
                // fall through
                case 5001:
                case 5003:
                case 5004:
                case 5005: {
                    // 5004 is logged as a wrong password before falling through.
                    if (currentDevice != null && msg.what == 5004) {
                        Log.e(logTag, "CONNECT_WRONG_PWD " + currentDevice.deviceId + " will abnormalDisconn");
                    }
                }
                // fall through
                case 5008:
                // Every code that reaches here rewrites the row's status line. On 5099, the
                // camera's clock is synced, in GMT seconds for non-running cameras, and a
                // default-password warning may follow. Every other code clears the stored
                // snapshot, so the row shows no picture.
                case 5099: {
                    if (currentDevice != null) {
                        updateDeviceStatus(currentDevice, msg.what, msg.arg1);
                        if (msg.what == 5099) {
                            if (currentDevice.isRunning()) {
                                ((P2PDevice) currentDevice).changeDateTime2();
                            } else {
                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                                currentDevice.syncTime(calendar.getTimeInMillis() / 1000);
                            }
                            String defaultPwd = getResources().getString(R.string.device_default_security_psw);
                            boolean pwdEqualsDefault = currentDevice.getPassword().equals(defaultPwd);
                            // Warns when the camera uses the default password and either the
                            // wizard flagged it or the build forbids default passwords. The wizard
                            // flag is cleared so it fires once.
                            if (equalsDefaultPwd && pwdEqualsDefault
                                    || pwdEqualsDefault && getResources().getBoolean(R.bool.security_psw_not_allow_default)) {
                                equalsDefaultPwd = false;
                                // show info dialog
                                askChangeDefaultPassword(currentDevice);
                            }
                        } else {
                            currentDevice.setSnapshot((Bitmap) null);
                        }
                        refreshList();
                    }
                    break;
                }

                // A snapshot grab or in-list live view starts only when the camera supplies no
                // thumbnails, no push DID is pending, the app was not launched by push, the camera
                // is not in live view and its password is not the default. Qualifying cameras are
                // bound to the web account, and the arm state is requested where the filter lists
                // allow it.
                case 6: {
                    Log.d(logTag, "DEVINFO_RESP " + currentDevice.getDisplayName() + " snapshot is null?" +
                            (currentDevice.getSnapshot() == null) + " bEnterLiveView?" + currentDevice.enterLiveView);
                    if (!currentDevice.getCapabilities().useThumbnail()
                            && !cameraManager.hasFcmDid() && !cameraManager.isLaunchedByPush()
                            && (!currentDevice.enterLiveView
                            && !currentDevice.getPassword().equals(
                            getResources().getString(R.string.device_default_security_psw)))
                    ) {
                        if (liveViewInList) {
                            currentDevice.startLiveView();
                        } else {
                            // Grabbing one picture from the stream runs off the UI thread, for this message's camera.
                            new Thread(currentDevice::startGetOnePicFromRealStream).start();
                        }
                    }
                    if (currentDevice.isRunning() && currentDevice.capabilities()) {
                        bindDevice((P2PDevice) currentDevice);
                    }
                    // for arm switch
                    if (DeviceManager.isFeatureSupported(currentDevice,
                            getResources().getStringArray(R.array.arm_filter_list),
                            getResources().getStringArray(R.array.arm_exception_list))) {
                        currentDevice.requestArmState();
                    }
                    break;
                }

                // Event notifications are only logged. The first value's result is unused, and the
                // second is logged as the type. Without data, the message is dropped.
                case 12: {
                    if (data == null) {
                        return;
                    }
                    ValuePair v = new ValuePair(data);
                    v.getFirstValue();
                    int type = v.getSecondValue();
                    Log.v(logTag, currentDevice.getDisplayName() + " IOCTRL_TYPE_EVENT_NOTIFY, type:" + type + " GCM used?" + gcmUsed);
                    break;
                }

                // Compares the hidden input with the stored value minus its leading flag
                // character. A mismatch clears all boxes and the input and shows a toast. A match
                // hides the keyboard, closes the dialog, runs initAfterLogin and opens a pending
                // push camera's live view.
                case 6000: {
                    String no_str = ActivityMain.this.pinHiddenInput.getText().toString();
                    if (pinLockValue.length() < 1 || !pinLockValue.substring(1).equals(no_str)) {
                        pinIndex = 0;
                        for (int i = 0; i < 4; i++) {
                            pinDigits[i].setText("");
                        }
                        ActivityMain.this.pinHiddenInput.setText("");

                        String err_msg = getText(R.string.pin_lock_wrong_pin).toString();
                        AlertUtils.showToast(ActivityMain.this, err_msg);
                    } else {
                        if (ActivityMain.this.pinHiddenInput != null) {
                            InputMethodManager imm = (InputMethodManager)
                                    getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(ActivityMain.this.pinHiddenInput.getWindowToken(), 0);
                        }
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        ActivityMain.this.pinLockDialog.dismiss();
                        initAfterLogin();
                        if (cameraManager.hasFcmDid()) startSelectedLiveView(cameraManager.getFcmDid());
                    }
                    break;
                }
            }
        }

        /**
         * Finds the visible row for cdev through the position tag set in tagViews and rewrites its
         * status line; rows scrolled out of view wait for getView. It stops at the first row
         * without a tag.
         */
        void updateDeviceStatus(CameraDevice cdev, int codeInfo, int arg) {
            View view;
            if (ActivityMain.this.deviceListView == null) {
                return;
            }
            for (int i = 0; i < ActivityMain.this.deviceListView.getChildCount(); i++) {
                view = ActivityMain.this.deviceListView.getChildAt(i);
                Integer tag = (Integer) ((LinearLayout) view.findViewById(R.id.layout_cam_info)).getTag();
                if (tag == null) {
                    Log.e(logTag, "doMessage, camera layout not found.");
                    return;
                }
                if (DeviceManager.getCameraAt(tag) != cdev) {
                    continue;
                }
                DebugLog.verbose(logTag, "doMessage, " + cdev.getDisplayName() +
                        " codeInfo=" + codeInfo + ", curDev connInfo=" + cdev.getNetInfo);
                TextView cam_status = (TextView) view.findViewById(R.id.cam_status1);
                // 5008 shows a countdown of msg.arg1 seconds, in black, between the countdown and
                // second strings.
                if (codeInfo == 5008) {
                    cam_status.setTextColor(ActivityMain.this.getResources().getColor(R.color.black));
                    cam_status.setText(ActivityMain.this.getText(R.string.info_connect_countdown).toString() + " " + arg + " " +
                            ActivityMain.this.getText(R.string.info_second).toString());
                } else {
                    cam_status.setTextColor(ActivityMain.getStatusColor(ActivityMain.this.context, codeInfo));
                    // Running cameras with hardware decoding show the power-saving text, instead
                    // of an error, while their state is 5003 to 5006.
                    if (cdev.isRunning() && cdev.hwDecodeUsed()) {
                        if (cdev.getNetInfo == 5005
                                || cdev.getNetInfo == 5006
                                || cdev.getNetInfo == 5003
                                || cdev.getNetInfo == 5004) {
                            cam_status.setText(ActivityMain.this.getText(R.string.info_power_saving_mode));
                        } else {
                            cam_status.setText(ActivityMain.getStatusText(ActivityMain.this.context, codeInfo));
                        }
                    } else {
                        cam_status.setText(ActivityMain.getStatusText(ActivityMain.this.context, codeInfo));
                    }
                }
                // update reason if device is running status due to wrong password from another app integrator
                if (cdev.getPicStatus() > 0) {
                    cam_status.setTextColor(ActivityMain.this.getResources().getColor(R.color.status_disconnected));
                    cam_status.setText(ActivityMain.this.getText(R.string.info_connect_wrong_pwd));
                }
                break;
            }
        }
    }

    // masks each typed PIN digit in its box and checks the PIN after the fourth one
    private class PasscodeTextWatcher implements TextWatcher {
        /**
         * Built before it is attached, so the hidden input already has focus when the dialog
         * appears.
         */
        PasscodeTextWatcher() {
            ActivityMain.this.pinHiddenInput.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Changes that leave the field empty are ignored.
            if (s.length() == 0) {
                return;
            }
            if (skipNextChange) {
                skipNextChange = false;
                return;
            }
            int length = s.toString().length();
            // Each new character masks the box at pinIndex and advances it. At exactly four
            // characters, the check is posted as message 6000, 200 ms later. Lengths above four do
            // nothing.
            if (length <= 4) {
                pinDigits[pinIndex].setText("0");
                pinIndex++;
            }
            if (length == 4) {
                handler.sendEmptyMessageDelayed(6000, 200L);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Opens the default-password warning with password type 1002. Its result comes back as request
     * 7, which sends the change to the camera.
     */
    private void askChangeDefaultPassword(CameraDevice dev) {
        SetPasswordDialog.showDefaultPasswordWarning(this, dev, 1002, getResources().getBoolean(R.bool.enhance_password_rule));
    }
    /**
     * On a worker thread, waits in 50 ms steps until the web login holds a token or has failed,
     * then asks the web service for the DID's status. Below -1 the thread stops, -1 means not
     * bound, and anything else means bound; the result is sent to the camera as its auto-delete
     * setting. Without a stored account nothing happens.
     */
    private void bindDevice(P2PDevice dev) {
        new Thread(() -> {
            JswOmgWebController omg = WebCredentials.getInstance(this);
            String account = WebCredentials.getWebAccount(this);
            if (account == null || account.length() <= 0) {
                return;
            }
            while (!omg.hasToken() && !webLoginFailed) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if (webLoginFailed) {
                return;
            }
            int err = omg.getDidStatus(dev.getDeviceId());
            if (err < -1) {
                return;
            }
            boolean hasBind = (err != -1);
            Log.v("AppMain", "DID BIND = " + hasBind);
            dev.sendAutoDeleteCtrl(hasBind);
        }).start();
    }

    /**
     * Adapter over the manager's camera list. Click targets are tagged with their row position,
     * and each handler looks the camera up by that tag.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        DeviceListAdapter(Context bContext)
        {
            this.context = bContext;
            inflater = LayoutInflater.from(bContext);
        }

        /**
         * Click targets carry an Integer position tag. -1 means the view was never tagged.
         */
        private int getPositionTag(View v) {
            if (v == null || v.getTag() == null) {
                return -1;
            }
            return (int) v.getTag();
        }

        private CameraDevice getDeviceFromView(View v) {
            if (v == null || v.getTag() == null) {
                return null;
            }
            int tag = (int) v.getTag();
            return DeviceManager.getCameraAt(tag);
        }

        private View.OnLongClickListener longClickListener = v -> {
            if (getDeviceFromView(v) == null) {
                return false;
            }
            return true;
        };

        /**
         * Opens device settings for the tapped row, with its position as P2PDev_index. Request
         * code 1 returns reconnect or countdown instructions.
         */
        private View.OnClickListener settingClickListener = v -> {
            CameraDevice dev = getDeviceFromView(v);
            if (dev == null) {
                return;
            }
            Intent it = new Intent(ActivityMain.this, ActivitySetting.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.putExtra("P2PDev_index", getPositionTag(v));
            startActivityForResult(it, 1);
        };

        /**
         * Asks for confirmation. On yes, the quad mapping is removed and the camera deleted, with
         * the checkbox deciding removeCamera's second argument. The empty layout replaces the list
         * when the last camera goes.
         */
        private View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraDevice dev = getDeviceFromView(v);
                if (dev == null) {
                    return;
                }
                StringBuffer buffer = new StringBuffer();
                buffer.append(getText(R.string.tips_del2));
                buffer.append(" '");
                buffer.append(dev.getName());
                buffer.append("' ?");

                View dialogView = View.inflate(ActivityMain.this, R.layout.dlg_del_devices, null);
                TextView tvDelMsg = (TextView) dialogView.findViewById(R.id.dlg_del_msg);
                CheckBox cboxDelMsg = (CheckBox) dialogView.findViewById(R.id.dlg_del_checkBox);
                tvDelMsg.setText(buffer.toString());
                cboxDelMsg.setText(R.string.tips_del4);
                dialogView.findViewById(R.id.btn_no).setOnClickListener(view -> {
                    if (deleteDialog != null) {
                        deleteDialog.dismiss();
                    }
                });

                dialogView.findViewById(R.id.btn_yes).setOnClickListener(view -> {
                    if (deleteDialog != null) {
                        deleteDialog.dismiss();
                    }
                    app.removeMapping(dev.getDeviceId());
                    cameraManager.removeCamera(dev.getDeviceId(), !cboxDelMsg.isChecked());

                    if (cameraManager.isEmpty()) {
                        showEmptyLayout();
                    } else {
                        refreshList();
                    }
                });

                AlertDialog.Builder alert = new AlertDialog.Builder(ActivityMain.this, AlertDialog.THEME_HOLO_LIGHT);
                alert.setView(dialogView);
                deleteDialog = alert.create();
                deleteDialog.setCanceledOnTouchOutside(false);
                deleteDialog.setCancelable(false);
                deleteDialog.show();
            }
        };

        private View.OnClickListener eventClickListener = v -> {
            CameraDevice dev = getDeviceFromView(v);
            if (dev == null) {
                return;
            }
            // Running devices with the capability flag open the SD-card and cloud event tabs behind
            // a loading dialog. Others use the plain event list.
            if (dev.isRunning() && dev.capabilities()) {
                loadingDialog = ProgressDialog.show
                        (ActivityMain.this, getString(R.string.btn_load),
                                getString(R.string.btn_load) + "...", true, true);
                loadingDialog.setCancelable(false);
                // The event screen intent is built and started on a worker thread, after the
                // loading dialog is dismissed.
                new Thread(() -> {
                    Intent it = new Intent(ActivityMain.this, ActivityScEventList.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.putExtra("P2PDev_index", getPositionTag(v));
                    it.putExtra("DriveObject", new AccountInfo());
                    loadingDialog.dismiss();
                    startActivity(it);
                }).start();
            } else {
                Intent it = new Intent(ActivityMain.this, ActivityEventList.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("P2PDev_index", getPositionTag(v));
                startActivity(it);
            }
        };

        /**
         * The slot icon carries the camera's DID as its tag. A tap asks the app for that DID's
         * quad slot, and the redraw lets setQuadIcon show the result.
         */
        private View.OnClickListener segmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String did = (String) v.getTag();

                if (did == null) return;
                app.getOrAllocateSlot(did);
                refreshList();

            }
        };

        /**
         * Tapping the picture opens live view for a connected camera. If it still uses the default
         * password and either must change it or isRunning is true, the password dialog appears
         * instead. A disconnected camera only gets a toast.
         */
        private View.OnClickListener snapshotClickListener = v -> {
            CameraDevice dev = getDeviceFromView(v);
            if (dev == null) {
                AlertUtils.showToast(ActivityMain.this,
                        getText(R.string.toast_sys_offline).toString());
                return;
            }

            if (dev.isConnected()) {
                if (dev.getPassword().equals(getResources().getString(R.string.device_default_security_psw))
                        && (dev.getCapabilities().mustChangePassword() || dev.isRunning())) {
                    askChangeDefaultPassword(dev);
                } else {
                    startSelectedLiveView(dev.getDeviceId());
                }
            } else {
                AlertUtils.showToast(ActivityMain.this,
                        getText(R.string.info_connect_fail).toString());
            }
        };

        @Override
        public int getCount() {
            return cameraManager.getCount();
        }

        /**
         * Reads the manager's list on every call, so reorders and deletions show on the next
         * redraw.
         */
        @Override
        public Object getItem(int position) {
            return DeviceManager.getInstance(ActivityMain.this.context).getCameras()
                    .get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Slots 0 to 3 show numbered icons. Any other result from findMappingSlot shows the
         * unselected icon.
         */
        private void setQuadIcon(ImageView v) {
            switch (app.findMappingSlot((String) v.getTag())) {
                case 0:
                    v.setImageResource(R.mipmap.btn_four_division_select_01);
                    break;
                case 1:
                    v.setImageResource(R.mipmap.btn_four_division_select_02);
                    break;
                case 2:
                    v.setImageResource(R.mipmap.btn_four_division_select_03);
                    break;
                case 3:
                    v.setImageResource(R.mipmap.btn_four_division_select_04);
                    break;
                default:
                    v.setImageResource(R.mipmap.btn_four_division_select);
            }
        }

        /**
         * Reuses the ViewHolder stored as the row's tag, then rebinds everything for this
         * position: drag listener, click listeners, tags, name and status, picture, status icon,
         * arm icon and mode buttons.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list, parent, false);
                viewHolder = createViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A new listener on each bind keeps the drop position current for recycled rows.
            convertView.setOnDragListener(new DragListener(position));
            // Bind data to viewholder
            CameraDevice currentCamera = (CameraDevice) getItem(position);
            // Bind click events to viewholder
            bindClicks(viewHolder);
            // Bind position to viewholder
            tagViews(position, viewHolder, currentCamera);
            bindInfo(viewHolder, currentCamera);
            bindSnapshot(viewHolder, currentCamera);
            bindStatusIcon(viewHolder, currentCamera);
            bindArmStatus(viewHolder, currentCamera);

            updateButtons(viewHolder, currentCamera, showSettingButtons, showEventButtons);
            return convertView;
        }

        /**
         * pwdNotDefault holds only for connected cameras that are isNotAuth or authorized with a
         * non-default password. The event button needs pwdNotDefault, a non-zero event list type,
         * and event mode if the bottom event button exists, or setting mode if it does not.
         */
        private void updateButtons(ViewHolder viewHolder, CameraDevice currentCamera, boolean isShow_, boolean isShowEvent_) {
            boolean isConncted = currentCamera.isConnected();
            boolean pwdNotDefault = isConncted
                    && (currentCamera.isNotAuth() ||
                    currentCamera.authorized()
                            && !currentCamera.getPassword().equals(
                            getResources().getString(R.string.device_default_security_psw)));
            if (!isShow_ && !isShowEvent_) {
                viewHolder.settingLayout.setBackground(null);
                viewHolder.settingButtonLayout.setVisibility(View.GONE);
                viewHolder.deleteLayout.setVisibility(View.GONE);
                viewHolder.eventLayout.setVisibility(View.GONE);
                viewHolder.segmentIcon.setVisibility(View.GONE);
            } else {
                viewHolder.settingLayout.setBackgroundColor(getResources().getColor(R.color.black_dark_overlay));
                // In setting mode, the settings button shows for offline cameras and pwdNotDefault
                // ones. A connected camera still on the default password hides it.
                int setButtonVisible = isShow_ &&
                        // show setting button when there is a non-default password or the device is offline
                        (!isConncted || pwdNotDefault) ? View.VISIBLE : View.GONE;
                viewHolder.settingButtonLayout.setVisibility(setButtonVisible);
                // delete button
                viewHolder.deleteLayout.setVisibility(isShow_ ? View.VISIBLE : View.GONE);
                // event list button
                viewHolder.eventLayout.setVisibility(pwdNotDefault
                        && currentCamera.getEventListType() != 0
                        && ((isShowEvent_ && getResources().getBoolean(R.bool.bottom_event_button_visible))
                        || (isShow_ && !getResources().getBoolean(R.bool.bottom_event_button_visible)))
                        ? View.VISIBLE : View.GONE);

                // In either mode, the slot icon appears when quad view is enabled and isRunning is
                // false.
                if (getResources().getBoolean(R.bool.quad_view_enabled) && !currentCamera.isRunning()) {
                    setQuadIcon(viewHolder.segmentIcon);
                    viewHolder.segmentIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.segmentIcon.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Sizes the picture from the aspect type: 1 to 3 use the 4:3 item height, anything else
         * 16:9. In-list live view shows the texture and hands it the camera's surface; otherwise
         * the ImageView is used.
         */
        private void bindSnapshot(ViewHolder viewHolder, CameraDevice currentCamera) {
            int width = itemWidth;
            int height = currentCamera.getCapabilities().getAspectType() > 0
                    && currentCamera.getCapabilities().getAspectType() <= 3 ? itemHeight43 : itemHeight169;
            if (liveViewInList) {
                viewHolder.textureView.setVisibility(View.VISIBLE);
                viewHolder.screenshotView.setVisibility(View.GONE);
                viewHolder.bindTexture(currentCamera);
                ViewGroup.LayoutParams params = viewHolder.textureView.getLayoutParams();
                params.width = width;
                params.height = height;
                viewHolder.textureView.setLayoutParams(params);
                viewHolder.textureView.invalidate();
            } else {
                viewHolder.textureView.setVisibility(View.GONE);
                viewHolder.screenshotView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = viewHolder.screenshotView.getLayoutParams();
                params.width = width;
                params.height = height;
                viewHolder.screenshotView.setLayoutParams(params);
                viewHolder.screenshotView.invalidate();
            }
            // no snapshot while connecting or after a connection error
            switch (currentCamera.getStatusCodeValue()) {
                case 5001:
                case 5004:
                case 5005:
                case 5008:
                case 5010:
                case 5011:
                    break;

                // For 5006, unauthorized cameras get no picture; other cameras fall through to
                // show the stored snapshot.
                case 5006:
                    if (currentCamera.isNotAuth()) {
                        break;
                    }
                default:
                    Bitmap bmp = currentCamera.getSnapshot();
                    if (bmp != null) {
                        // Cameras that use thumbnails show getThumbnail(50) instead of the full
                        // bitmap.
                        viewHolder.screenshotView.setImageBitmap(currentCamera.getCapabilities().useThumbnail() ? currentCamera.getThumbnail(50) : bmp);
                        return;
                    }
                    break;
            }
            // Reached for the listed codes or a missing snapshot. It clears any picture left from
            // a recycled row.
            viewHolder.screenshotView.setImageBitmap(null);
        }

        /**
         * Connected running cameras with hardware decoding get their power mode added to the name:
         * 1 for USB, 0 for battery. During a 5008 countdown, the status line is left as
         * MessageHandler wrote it. With session info enabled, the session mode is appended in
         * parentheses.
         */
        private void bindInfo(ViewHolder viewHolder, CameraDevice currentCamera) {
            String nameStr = currentCamera.getName();
            if (currentCamera.isRunning() && currentCamera.hwDecodeUsed() && currentCamera.isConnected()) {
                if (currentCamera.getPowerMode() == 1) {
                    nameStr += " ( USB Mode )";
                } else if (currentCamera.getPowerMode() == 0) {
                    nameStr += " ( Battery Mode )";
                }
            }
            viewHolder.nameText.setText(nameStr);
            int connInfo = currentCamera.getNetInfo;
            if (connInfo != 5008) {
                viewHolder.statusText.setTextColor(getStatusColor(context, connInfo));
                if (currentCamera.isRunning() && currentCamera.hwDecodeUsed()) {
                    if (currentCamera.getNetInfo == 5005
                            || currentCamera.getNetInfo == 5006
                            || currentCamera.getNetInfo == 5003
                            || currentCamera.getNetInfo == 5004) {
                        viewHolder.statusText.setText(getText(R.string.info_power_saving_mode));
                    } else {
                        viewHolder.statusText.setText(getStatusText(context, currentCamera.getNetInfo));
                    }
                } else {
                    viewHolder.statusText.setText(getStatusText(context, currentCamera.getNetInfo));
                }
                if(CommonSettingsActivity.isSessionInfoEnabled()){
                    StringBuilder stringBuilder = new StringBuilder().append(viewHolder.statusText.getText().toString()).append("(")
                            .append(getModeText(currentCamera)).append(")");
                    viewHolder.statusText.setText(stringBuilder.toString());
                }
            }
            // update reason if device is running status due to wrong password from another app integrator
            if (currentCamera.getPicStatus() > 0) {
                viewHolder.statusText.setTextColor(ActivityMain.this.getResources().getColor(R.color.status_disconnected));
                viewHolder.statusText.setText(getText(R.string.info_connect_wrong_pwd));
            }
        }

        /**
         * Session mode 0 means direct and 1 means relay. Any other value shows the unknown-service
         * text.
         */
        private String getModeText(CameraDevice dev){
            String modeStr;
            if(dev.getSessionMode() == 0){
                modeStr = getString(R.string.Direct_Connection);
            }else if(dev.getSessionMode() == 1){
                modeStr = getString(R.string.Relay_Connection);
            }else {
                modeStr = getString(R.string.unknown_service);
            }
            return  modeStr;
        }

        /**
         * statusIconRes, statusColorRes and statusTextRes test the same conditions in the same
         * order: connected and authorized, then status code 5001, then anything else. Icon, colour
         * and text therefore always agree.
         */
        private int statusIconRes(CameraDevice cdev) {
            if (cdev.isConnected() && cdev.authorized()) {
                return R.mipmap.img_connected_devicelist;
            } else if (cdev.getStatusCodeValue() == 5001) {
                return R.drawable.bg_liveview_connecting;
            }
            return R.mipmap.img_disconnected_devicelist;
        }

        private int statusColorRes(CameraDevice cdev) {
            if (cdev.isConnected() && cdev.authorized()) {
                return R.color.gray_play;
            } else if (cdev.getStatusCodeValue() == 5001) {
                return R.color.blue_loading;
            }
            return R.color.gray_disconnected;
        }

        private int statusTextRes(CameraDevice cdev) {
            if (cdev.isConnected() && cdev.authorized()) {
                return R.string.info_Play;
            } else if (cdev.getStatusCodeValue() == 5001) {
                return R.string.info_connecting;
            }
            return R.string.info_session_closed;
        }

        private void bindStatusIcon(ViewHolder viewHolder, CameraDevice cdev) {
            viewHolder.statusIcon.setImageResource(statusIconRes(cdev));
            viewHolder.connectStatusText.setText(getString(statusTextRes(cdev)));
            viewHolder.connectStatusText.setTextColor(getResources().getColor(statusColorRes(cdev)));
        }

        /**
         * Shown only when the arm state is known (not -1) and the model passes the filter lists. 1
         * and 0 pick the armed and disarmed icons; other values keep the icon's previous image.
         */
        private void bindArmStatus(ViewHolder viewHolder, CameraDevice cdev) {
            if (cdev.getArmState() != -1 &&
                    DeviceManager.isFeatureSupported(cdev,
                            getResources().getStringArray(R.array.arm_filter_list),
                            getResources().getStringArray(R.array.arm_exception_list))) {
                if (cdev.getArmState() == 1)
                    viewHolder.armIcon.setImageResource(R.mipmap.img_arm_devicelist);
                else if (cdev.getArmState() == 0)
                    viewHolder.armIcon.setImageResource(R.mipmap.img_disarm_devicelist);
                viewHolder.armIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.armIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Click targets get the position. The slot icon gets the DID instead, which setQuadIcon
         * and segmentClickListener read.
         */
        private void tagViews(int position, ViewHolder viewHolder,
                              CameraDevice currentCamera) {
            viewHolder.root.setTag(position);
            viewHolder.screenshotView.setTag(position);
            viewHolder.settingButtonLayout.setTag(position);
            viewHolder.deleteLayout.setTag(position);
            viewHolder.eventLayout.setTag(position);
            viewHolder.segmentIcon.setTag(currentCamera.getDeviceId());
        }

        private void bindClicks(ViewHolder viewHolder) {
            viewHolder.screenshotView.setOnClickListener(snapshotClickListener);
            viewHolder.settingButtonLayout.setOnClickListener(settingClickListener);
            viewHolder.deleteLayout.setOnClickListener(deleteClickListener);
            viewHolder.eventLayout.setOnClickListener(eventClickListener);
            if (getResources().getBoolean(R.bool.quad_view_enabled)) {
                viewHolder.segmentIcon.setOnClickListener(segmentClickListener);
            }
        }

        /**
         * Holds one row's views so getView skips findViewById on recycled rows.
         */
        final class ViewHolder {
            LinearLayout root;
            ImageView screenshotView;
            LinearLayout settingLayout;
            LinearLayout settingButtonLayout;
            LinearLayout deleteLayout;
            LinearLayout eventLayout;
            TextView nameText;
            TextView statusText;
            TextView connectStatusText;
            ImageView statusIcon;
            ImageView segmentIcon;
            ImageView armIcon;
            TouchedTextureView textureView;


            /**
             * Hands each new or resized surface to the camera with its size. Returning false from
             * onSurfaceTextureDestroyed leaves releasing the SurfaceTexture to the app rather than
             * the view.
             */
            void bindTexture(final CameraDevice dev) {
                if (textureView != null && dev != null) {
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            dev.setVideoSurface(new Surface(surface), width, height);
                            Log.d(logTag, "onSurfaceTextureAvailable, w:" + width + " h:" + height);
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            dev.setVideoSurface(new Surface(surface), width, height);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                        }
                    });
                }
            }
        }

        /**
         * Looks up the row's views once per inflated layout. The holder is stored as the row's tag
         * for reuse.
         */
        private ViewHolder createViewHolder(View v) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.root = (LinearLayout) v.findViewById(R.id.layout_cam_info);
            viewHolder.settingLayout = (LinearLayout) v.findViewById(R.id.dev_list_setting_layout);
            viewHolder.nameText = (TextView) v.findViewById(R.id.cam_name1);
            viewHolder.statusText = (TextView) v.findViewById(R.id.cam_status1);
            viewHolder.connectStatusText = (TextView) v.findViewById(R.id.tvConnectStatus);
            viewHolder.textureView = (TouchedTextureView) v.findViewById(R.id.ttvHwDecodeView);
            viewHolder.screenshotView = (ImageView) v.findViewById(R.id.ivScreenShot);
            viewHolder.statusIcon = (ImageView) v.findViewById(R.id.ivConnectStatus);
            viewHolder.segmentIcon = (ImageView) v.findViewById(R.id.img_segment);
            viewHolder.settingButtonLayout = (LinearLayout) v.findViewById(R.id.linoutSettingInMain);
            viewHolder.deleteLayout = (LinearLayout) v.findViewById(R.id.linoutDeleteInMain);
            viewHolder.eventLayout = (LinearLayout) v.findViewById(R.id.linoutEventInMain);

            ImageView editIcon = (ImageView) v.findViewById(R.id.img_edit1);
            ImageView deleteIcon = (ImageView) v.findViewById(R.id.img_del1);
            ImageView eventListIcon = (ImageView) v.findViewById(R.id.img_eventlist);
            viewHolder.armIcon = (ImageView) v.findViewById(R.id.dev_list_ArmStatus);
            ImageView productTypeIcon = (ImageView) v.findViewById(R.id.product_type);

            // recode position in viewholder
            v.setTag(viewHolder);
            return viewHolder;
        }
    }
}
