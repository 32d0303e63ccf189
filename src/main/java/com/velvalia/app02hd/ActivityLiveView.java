/*
 * Shows a camera's live video and hosts its controls: playback, sound, intercom, snapshot,
 * recording, lights, PTZ points, arm state, notifications and door locks. onResume runs
 * initCamera, which loads the device and its DeviceModel and inflates the layout through
 * initLayout and initFunctions, then updateLayout, then initCamParams, which registers this
 * activity for callbacks, starts playback and starts a one-second RepeatingTask. The device's
 * onError, onProgress and onData callbacks are turned into Messages for MainMessageHandler, which
 * updates the views on the main thread, keyed by message code. tick() recomputes frame rate and
 * byte rate and watches for a low frame rate. onPause stops the task, and onStop calls quit to
 * detach the video views and stop the stream.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.atomslabs.camsees.gcm.R;
import com.jcminarro.roundkornerlayout.RoundKornerRelativeLayout;
import com.lorsatec.view.BatteryView;
import com.lorsatec.view.LightSettingDialog;
import com.lorsatec.view.SeekArc;
import com.lorsatec.view.TouchedTextureView;
import com.lorsatec.view.TouchedView;
import com.lorsatec.view.WaveProgressView;

import app.camera.AudioRouter;
import app.camera.CameraDatabase;
import app.camera.DataCallback;
import app.camera.ImageCallback;
import app.camera.P2PDevice;
import app.camera.DeviceManager;
import app.camera.model.DeviceModel;
import device.profile.DeviceProfile;
import common.protocol.data.BatteryInfo;
import app.device.protocol.ByteUtil;
import common.protocol.data.ConnectionInfo;
import common.protocol.data.EventNotify;
import common.protocol.data.LightStatus;
import common.protocol.data.LightingSetting;
import app.device.protocol.PtzPoint;
import app.device.protocol.RemoteCameraList;
import common.protocol.data.RfDeviceList;
import common.protocol.data.WkLightSetting;
import app.adminauth.AdminPasswordAuth;
import app.util.TextUtil;
import app.ui.menu.MenuAction;
import app.ui.menu.QuickActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity to display the camera.
 */
public class ActivityLiveView extends Activity
        implements ImageCallback, DataCallback, RepeatingTask.TickListener {
    /** Log tag. */
    static String TAG = ActivityLiveView.class.getSimpleName();
    /**
     * Static, so one loading dialog is shared by every instance. showLoadingDialog and
     * showConnectingDialog create one only while this is null, and dismissLoadingDialog sets it
     * back to null.
     */
    protected static ProgressDialog progressDialog = null;

    private LinearLayout layoutPtz;
    private LinearLayout layoutAlarm;
    private LinearLayout layoutIntercom;
    private LinearLayout layoutDoorLock1;
    private LinearLayout layoutDoorLock2;
    private LinearLayout layoutVideo;
    private LinearLayout layoutLight;
    private LinearLayout layoutCamSwitch;
    private DeviceManager devHelper;
    private MainMessageHandler mHandler;
    private SurfaceMessageHandler surfaceHandler;
    private TextView txvActionBarTitle;
    SeekArc seekArc;
    private BatteryView batteryView;
    private WaveProgressView waveProgressView;
    private TextView tvConnectStatus;
    private RelativeLayout rlSeekArc;
    private TextView txvSound;
    private TextView txvLight;
    private TextView txvUnlock1;
    private TextView txvUnlock2;
    private TextView txvOfflineTips;
    private ImageView ivArm;
    private ImageView ivWifiStrength;
    private ImageView ivNotificationSwitch;
    private Context mContext;
    /**
     * Holds arg2 of message 5114. recOnClickListener refuses to toggle recording while it is 1, 2
     * or 3, and the recording indicator shows only while it is 1.
     */
    private int sdCardState; // recording state of the SD card
    public View ptzAnchorView;
    private boolean armSupported; // the camera with arm function.
    private Spinner spin_CameraIndex;
    private ArrayAdapter<String> adap_CameraIndex;
    private LinearLayout layoutCameraInfo;
    private LinearLayout layoutFunctions;
    private LinearLayout layoutArmDisarm;
    private LinearLayout layoutNotificationSwitch;
    private TouchedTextureView hwVideoView;
    private LinearLayout layoutAdjustVideo;
    private SphericalVideoPlayer sphericalPlayer;
    private LinearLayout layoutRecordingNow;
    boolean debug = false;
    /**
     * Set once the low-frame-rate prompt has fired so tick() does not raise it again. Message 5115
     * clears it whenever a frame arrives with a known resolution.
     */
    private boolean adjustVideoPrompted = false;
    /**
     * Decided in initCamera. When true, the spherical player renders the video and the two flat
     * video views stay hidden.
     */
    private boolean fishEyeMode = false;
    private boolean lightOn = false; // light switch status
    /**
     * Set by initFunctions for two-way light cameras. Only the first light-status message (193)
     * after that is applied; later ones are ignored.
     */
    private boolean waitLightStatus = false; // get light status
    /**
     * Mirrors the selected state of the video pause button. While true, no "NO-FRAME" overlay and
     * no adjust-video prompt are shown.
     */
    private boolean videoPaused = false;
    /**
     * Updated only from device reports (message 214 and event types 65 and 66).
     * alarmOnClickListener reads it to decide whether to send 1 or 0.
     */
    private boolean instantAlarm = false;
    private boolean twoDoorLocks = false;
    private boolean intercomOn = false; // whether is using intercom or not
    private boolean intercomVisible = true; // intercom visible default value
    /**
     * Counts ticks and is reset on every second tick, so fps and byte rate are recomputed every
     * two seconds.
     */
    private int tickCount = 0;
    /**
     * Counts ticks up to ten, when the low-frame-rate check runs. The adjust-video dialog also
     * sets it back to zero when either button is pressed.
     */
    private int adjustCheckCount = 0;
    private int tryAgainCount = 0; // count of INFO_TRY_AGAIN_LATER.
    /**
     * Filled by message 181. The PTZ dialog refuses to open while this is null, and onBack reads
     * its first entry to decide whether to offer saving the home position.
     */
    private List<PtzPoint> ptzPoints = null; // received PTZ sensor list.
    private RelativeLayout actionBarLayout = null;
    private LinearLayout layoutViewArea = null;
    private LinearLayout layoutOffline = null;
    private LinearLayout layoutCameraIndex = null;
    private LinearLayout layoutBackground = null;
    private LinearLayout layoutConversation = null;
    private TouchedView touchedView = null;
    private RoundKornerRelativeLayout layoutTalkingVolume = null;
    private ImageButton btnTalkingVolumeOpen = null;
    /**
     * Stays -1 until initIntentData reads the channel from DeviceManager. The spinner, the
     * channel-switch button and messages 40962 and 5113 change it afterwards.
     */
    private int channel = -1;
    /**
     * Read from DeviceManager and passed to startPlay. The value 1 also forces play quality 3.
     */
    private int eventType = 0;
    P2PDevice m_HDLiveView = null;
    private DeviceModel m_HDCamCapability = null;
    private AudioRouter audioRouter = null;
    private TextView txvCameraName = null;
    private TextView txvConnectStatus = null;
    private TextView txvReso = null;
    private TextView txvSessionInfo = null;
    private Button btnSnapshot = null;
    private Button btnSound = null; // sound button
    private Button btnRec = null; // record button
    private Button btnPtzZero = null;
    private Button btnAlarm = null;
    private Button btnIntercom = null;
    private Button btnDoorLock1 = null;
    private Button btnDoorLock2 = null;
    private Button btnLight = null;
    private Button btnVideo = null;
    private Button btnCamSwitch = null;
    private Button btnIntercomBig = null; // Intercom Btn
    private Button btnHandUp = null; // Handup Btn
    private Button btnRvdpDoorLock1 = null;
    private Button btnRvdpDoorLock2 = null;
    private ImageView ivArrowUp = null;
    private ImageView ivArrowDown = null;
    private ImageView ivArrowLeft = null;
    private ImageView ivArrowRight = null;
    private ImageView ivUsingIntercom = null;
    private RelativeLayout layoutAutoRegulation = null; // AutoRegulation Layout
    private boolean soundOn = false;
    /**
     * Default size of the video area in portrait. updateLayout switches the height between the
     * 16:9 and 4:3 sizes from ActivityMain.
     */
    private int viewWidth = ActivityMain.fullWidth;
    private int viewHeight = ActivityMain.fullHeight169;
    /**
     * Taken from arg2 of message 5111. updateSessionInfo prints nothing unless it is 0 (direct) or
     * 1 (relay).
     */
    private int connMode = -1; // Connection info.
    /**
     * Taken from arg1 of message 5111 and shown as N in the session info line.
     */
    private int sessionNumber = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Incremented by message 5115 and zeroed by calcFps. Both access it under this activity's
     * monitor. The loading and connecting timers also read it to detect the first frame.
     */
    private int frameCount = 0;
    /**
     * Number of consecutive fps samples below 5. Any sample of 5 or more resets it, and tick()
     * raises the adjust-video prompt once it passes 5.
     */
    private int lowFpsCount = 0;
    private double fps = 0.0;
    /**
     * The device's AV byte counter as read on the previous fps tick. byteRate is the difference
     * divided by the two seconds between reads.
     */
    private long lastBytes = 0L;
    private long byteRate = 0L;
    /** Monitor connectivity. */
    protected RepeatingTask timeoutHelper = new RepeatingTask(this);
    /**
     * Indexes 0, 1 and 2 of the three PTZ preset points used by the dialog and the popup menus.
     */
    private int ptzPoint1 = 0;
    private int ptzPoint2 = 1;
    private int ptzPoint3 = 2;
    private QuickActionMenu ptzMenu = null;
    private QuickActionMenu ptzRecordMenu = null;
    private QuickActionMenu ptzResetMenu = null;
    /**
     * Counts clicks on the camera info bar. The tenth click toggles the session info and starts
     * the count again.
     */
    public long infoClickCount = 0L;
    /**
     * Timer of the current loading or connecting dialog. dismissLoadingDialog cancels it.
     */
    private CountDownTimer loadingTimer = null;
    private LightingSetting lightingSetting = null;
    WkLightSetting wkLightSetting = null;
    private RemoteCameraList remoteCameraList = null;
    private BatteryInfo batteryInfo = null;
    /**
     * Set by updateNotificationSwitch when the camera is disarmed and has the notification-switch
     * capability. While true, taps on the notification icon do nothing.
     */
    private boolean notificationSwitchDisabled = false;

    public ActivityLiveView() {
        // Long-click handler that toggles the detailed session info and returns true to consume
        // the event.
        View.OnLongClickListener listener = view -> {
            toggleSessionInfo();
            return true;
        };
    }

    /**
     * Posts the callback to mHandler with its code, both ints and the object, so that all handling
     * runs on the main thread. mHandler is created in onCreate, before initCamParams registers
     * this activity for callbacks.
     */
    @Override
    public void onError(int what, Object obj, int arg1, int arg2) {
        mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    @Override
    public void onProgress(int what, Object obj, int arg1, int arg2) {
        mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Wraps the byte payload in a Bundle under the key "data", which handleMessage reads back.
     * When data is null no Bundle is attached, and the handler ends up with a null array.
     */
    @Override
    public void onData(int what, Object obj, byte[] data) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        if(data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Runs every device callback on the main thread and dispatches on msg.what. Each branch checks
     * its payload before parsing it, and codes not listed fall through to the default and are
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MainMessageHandler extends Handler {
        /**
         * Used only to check whether the activity still exists. The branches reach the activity's
         * fields directly through the inner-class reference.
         */
        private WeakReference<ActivityLiveView> activityRef;

        MainMessageHandler(ActivityLiveView activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * The popup window to warn that there is no paired camera.
         */
        private void showNoPairCameraDialog() {
            // Closes the loading dialog first so the alert is not shown together with the spinner.
            // The OK button finishes the activity, because there is no camera to show.
            dismissLoadingDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 3);
            builder.setMessage(R.string.tips_no_pair_camera);
            builder.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> finish());
            builder.create().show();
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message once the activity has been garbage collected.
            if(activityRef.get() == null) return;

            Bundle bundle = msg.getData();
            byte[] data = null;
            if(bundle != null) {
                // Null when onData was given no payload, or when the message came from onError or
                // onProgress. Those messages carry their values in arg1, arg2 and obj instead.
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                case 8:
                    break;

                case 9:
                    // The first byte selects the arrow (1 to 4). A missing payload gives 0, which
                    // hides all four arrows.
                    showPtzArrow(data != null ? (int) data[0] : 0);
                    break;

                case 6:
                    // Only when common setting 108 is on: rebuilds the screen in the same order as
                    // onResume, but without a new loading dialog.
                    if (CommonSettingsActivity.isSwitchOn(108)) {
                        initCamera();
                        updateLayout(ActivityMain.isPortrait(ActivityLiveView.this));
                        initCamParams();
                        Log.d(TAG, "DEVINFO_RESP, recreate ActivityLiveView");
                    }
                    break;

                case 12: {
                    // Event types 65 and 66 set and clear the instant alarm. Type 176 reports that
                    // a remote camera went offline, and the overlay is shown only if it is the
                    // channel currently on screen.
                    EventNotify event = new EventNotify(data);
                    int type = event.getType();
                    if (debug) {
                        Log.d(TAG, "EVENT_NOTIFY, index=" + event.getIndex() + " evtType=" + type);
                    }
                    if (type == 65 || type == 66) {
                        if (m_HDCamCapability.supportAlarm()) {
                            instantAlarm = type == 65;
                            AlertUtils.showToast(mContext,
                                    getText(instantAlarm ? R.string.txtInstantAlarm : R.string.txtReleaseAlarm));
                        }
                    } else if (type == 176) {
                        // The model string becomes the status for showOfflineStatus. A model that
                        // matches none of its four cases hides the overlay instead of showing it.
                        String mode = remoteCameraList == null ? "null" : remoteCameraList.getDeviceModel(channel);
                        Log.d(TAG, "Devices Off-line, index=" + event.getIndex() + " current index=" + channel + " mode=" + mode);
                        if (m_HDCamCapability.isMultiChannel() && channel == event.getIndex()) {
                            showOfflineStatus(mode);
                            if (m_HDLiveView != null) {
                                // Stops the stream of the channel that went offline so no stale
                                // video keeps playing behind the overlay.
                                m_HDLiveView.stopAV();
                            }
                        }
                    }
                } break;

                case 72:
                    if (data != null) {
                        // Any payload is just a trigger; the armed and enabled state are read back
                        // from the device.
                        updateNotificationSwitch(m_HDLiveView.isArmed(), m_HDLiveView.isNotificationEnabled());
                    }
                    break;

                case 101:
                    // Needs at least 32 bytes to parse ConnectionInfo. With 3 or more users a
                    // dialog appears that cannot be closed by tapping outside, and its OK calls
                    // quit.
                    if (data != null && data.length >= 32 && new ConnectionInfo(data, 0).getUserCount() >= 3) {
                        AlertDialog dia = new AlertDialog.Builder(mContext, 3)
                                .setMessage(R.string.tips_connection_full)
                                .setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> quit())
                                .create();
                        dia.setCanceledOnTouchOutside(false);
                        dia.show();
                    }
                    break;

                case 181:
                    if (data != null) {
                        RfDeviceList deviceList = new RfDeviceList();
                        // Replaces the whole point list with the parsed one. ptzOnClickListener
                        // uses its first three entries to enable the go-to rows.
                        ptzPoints = deviceList.parse(data);
                        Log.d(TAG, "GET_RF_DEVICE_LIST_RESP:, data length:" + data.length + " list size:" + ptzPoints.size());
                    }
                    break;

                case 189:
                    // Shows the arm switch only for cameras that passed the arm filter in
                    // initCamera, then draws the state without animation.
                    if (m_HDLiveView != null && data != null && armSupported) {
                        layoutArmDisarm.setVisibility(View.VISIBLE);
                        updateArmState(m_HDLiveView.isArmed(), false);
                    }
                    break;

                case 193:
                    if (data != null) {
                        LightStatus status = new LightStatus();
                        status.parse(data);
                        if (waitLightStatus) {
                            waitLightStatus = false;
                            // A status value of 1 means on; any other value means off. The light
                            // button gets its click listener only at this point.
                            lightOn = status.getValue() == 1;
                            layoutLight.setVisibility(View.VISIBLE);
                            btnLight.setOnClickListener(lightOnClickListener);
                            updateLightButton();
                        }
                    }
                    break;

                case 211:
                    if (data != null && m_HDCamCapability.supportLighting()) {
                        if (lightingSetting == null) {
                            lightingSetting = new LightingSetting();
                        }
                        // The arc progress is set directly to the brightness, so the two share one
                        // scale. setLightLevel writes the progress back unchanged.
                        lightingSetting.parse(data);
                        if (seekArc != null) {
                            seekArc.setProgress(lightingSetting.getBrightness()); // Load brightness seekbar progress
                        }
                        updateLightingLevel();
                        rlSeekArc.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "GET_LIGHTING_SETTING, supported=" + m_HDCamCapability.supportLighting()
                            + " brightness=" + (lightingSetting != null ? lightingSetting.getBrightness() : "null"));
                    break;

                case 214:
                    if (m_HDLiveView != null && m_HDCamCapability.supportAlarm() && data != null) {
                        instantAlarm = data[0] == 1;
                    }
                    break;

                case 539:
                    if (data != null && m_HDCamCapability.supportWkLight()) {
                        if (wkLightSetting == null) {
                            wkLightSetting = new WkLightSetting();
                        }
                        wkLightSetting.parse(data);
                        if (seekArc != null) {
                            // Maps the dimmer onto the 0–9 arc: a dimmer of 50 gives 50 / 10 - 1 =
                            // 4. setLightLevel reverses this with (4 + 1) * 10 = 50.
                            seekArc.setProgress(wkLightSetting.getDimmer() / 10 - 1);
                        }
                        updateLightingLevel();
                        // The arc stays hidden (set in initFunctions) until a setting arrives, so
                        // the user never drags it without values to change.
                        rlSeekArc.setVisibility(View.VISIBLE);
                    }
                    break;

                case 5011:
                    break;

                case 5213:
                    // Shows the "NO-FRAME" overlay only after a resolution has been reported, and
                    // only when the video is not paused and the camera is not already marked
                    // offline.
                    if (videoWidth > 0 && !videoPaused && !isCameraOffline()) {
                        showOfflineStatus("NO-FRAME");
                    }
                    break;

                case 40448:
                    // Needs at least 16 bytes. Battery reports for other channels are stored but
                    // change nothing on screen until their channel is selected.
                    if (data != null && data.length >= 16) {
                        batteryInfo = new BatteryInfo(data);
                        Log.d(TAG, "GET_REMOTE_CAMERA_BATTERY_INFO, current channel=" + channel
                                + " battery Channel=" + batteryInfo.getChannel() + " mode=" + batteryInfo.getMode()
                                + " Capacity=" + batteryInfo.getCapacity() + " isCharging=" + batteryInfo.isCharging());
                        if (batteryInfo.getChannel() == channel) {
                            updateCameraName(channel);
                            // A camera charging below 100 percent shows the charging animation. A
                            // full or discharging battery shows its percentage.
                            if (batteryInfo.isCharging() && batteryInfo.getCapacity() < 100) {
                                batteryView.startChargingAnimation();
                            } else {
                                batteryView.stopChargingAnimation();
                                batteryView.setPercent(batteryInfo.getCapacity());
                            }
                            if (m_HDLiveView != null) {
                                if (isCameraOffline()) {
                                    m_HDLiveView.pauseVideo();
                                } else {
                                    m_HDLiveView.resumeVideo();
                                }
                            }
                            // Re-runs the status update with the connected code so the buttons and
                            // the offline overlay reflect the new battery report.
                            updateConnectStatus(5099);
                        }
                    }
                    break;

                case 40962: {
                    // With no paired camera the activity ends through the dialog. With exactly one
                    // camera it switches to that camera's channel if it differs. With several
                    // cameras the title and sound follow the current channel's entry.
                    remoteCameraList = new RemoteCameraList(data);
                    if (remoteCameraList.getCount() == 0) {
                        showNoPairCameraDialog();
                    } else if (remoteCameraList.getCount() == 1) {
                        RemoteCameraList.MultiDeviceInfo multi = remoteCameraList.getDevice(0);
                        if (multi != null && multi.getChannel() != channel) { // only one remote camera
                            channel = multi.getChannel();
                            m_HDLiveView.setChannel(channel);
                            m_HDLiveView.switchChannel(channel, soundOn);
                        }
                    } else {
                        updateCameraName(channel);
                        RemoteCameraList.MultiDeviceInfo multi = remoteCameraList.findChannel(channel);
                        if (multi != null) {
                            // The entry's isRvdpTas flag becomes the sound state, and setSound
                            // pushes it to both the device and the button.
                            soundOn = multi.isRvdpTas();
                        }
                        setSound(soundOn);
                    }
                    // Switching between channels makes sense only with two or more remote cameras.
                    spin_CameraIndex.setEnabled(remoteCameraList.getCount() > 1);
                    btnCamSwitch.setEnabled(remoteCameraList.getCount() > 1);
                } break;

                case 5001:
                case 5002:
                case 5003:
                case 5004:
                case 5005:
                case 5099:
                    // These codes only update the status text and the button states;
                    // updateConnectStatus treats 5099 alone as connected.
                    updateConnectStatus(msg.what);
                    break;

                case 5006: // session closed
                    // Ignored once the device object is gone or stopped, so a close that follows
                    // quit does not start a reconnect.
                    if (m_HDLiveView == null || m_HDLiveView.isStopped()) {
                        break;
                    }
                    if (intercomOn && m_HDLiveView != null) {
                        // stopIntercom runs on a worker thread. The flag and button are reset at
                        // once, without waiting for the result.
                        new Thread(() -> m_HDLiveView.stopIntercom()).start();
                        intercomOn = false;
                        btnIntercomBig.setSelected(false);
                    }
                    if (CommonSettingsActivity.isSwitchOn(108) && m_HDLiveView != null) {
                        m_HDLiveView.setConnecting(true);
                        String reconnectingDevice = m_HDLiveView.getName() + " "
                                + getString(R.string.tips_setting_wizard_connecting_to_device);
                        Toast.makeText(mContext, reconnectingDevice, Toast.LENGTH_SHORT).show();
                        // Polls every 250 ms for up to 7 seconds. The first tick at which the
                        // device is ready sets stream mode 0 and cancels the timer; if it is still
                        // not connected at the end, a busy toast is shown.
                        new CountDownTimer(7000L, 250L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (m_HDLiveView != null && m_HDLiveView.isReady()) {
                                    m_HDLiveView.setStreamMode(0);
                                    cancel();
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (m_HDLiveView != null && !m_HDLiveView.isConnected()) {
                                    Toast.makeText(mContext, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.start();
                    }
                    Log.e(TAG, "handler, CONN_INFO_SESSION_CLOSED, " + m_HDLiveView.getSessionInfo());
                    updateConnectStatus(msg.what);
                    break;

                case 5111: {
                    // Session details are refreshed at once only while the tick task runs;
                    // otherwise the next tick shows them.
                    sessionNumber = msg.arg1;
                    connMode = msg.arg2;
                    RepeatingTask helper = timeoutHelper;
                    if (helper != null && helper.running) {
                        updateSessionInfo();
                    }
                } break;

                case 5112: // video resolution changed
                    Log.d(TAG, "STATUS_INFO_AV_RESOLUTION changed, current:" + videoWidth + "x" + videoHeight
                            + " new:" + msg.arg1 + "x" + msg.arg2);
                    // Both dimensions must change for the size to be taken. For example, 1280x720
                    // followed by a report of 1280x960 keeps 1280x720.
                    if(msg.arg1 != videoWidth && msg.arg2 != videoHeight) {
                        videoWidth = msg.arg1;
                        videoHeight = msg.arg2;
                    }
                    if (videoWidth != 0 && videoHeight != 0) {
                        // Layout is redone because updateLayout picks the 4:3 height when the
                        // video height is 480 or 240.
                        updateLayout(ActivityMain.isPortrait(ActivityLiveView.this));
                        String resolution = String.format(Locale.US, "%dX%d", videoWidth, videoHeight);
                        if(txvReso != null) txvReso.setText(resolution);
                    }
                    break;

                case 5113:
                    // The device reports the channel it is actually showing. The spinner follows
                    // it, which can trigger the spinner's item listener.
                    if(m_HDLiveView != null && m_HDLiveView.currentChannel != msg.arg2) {
                        m_HDLiveView.currentChannel = msg.arg2;
                        spin_CameraIndex.setSelection(msg.arg2);
                    }
                    break;

                case 5114: // recording state
                    sdCardState = msg.arg2;
                    if (ActivityMain.liveViewMode == 1 && layoutRecordingNow != null) {
                        // The indicator is visible only when the state is 1 and the camera either
                        // supports timelapse or has an SD card. Any other state hides it.
                        layoutRecordingNow.setVisibility(sdCardState != 1
                                || !m_HDCamCapability.isTimelapseSupported() && !m_HDLiveView.hasSdCard()
                                ? View.INVISIBLE : View.VISIBLE);
                    }
                    break;

                case 5115: // first video frame shown
                    // A shown frame clears the try-again streak. Frames count toward fps only once
                    // a resolution is known.
                    tryAgainCount = 0;
                    if(videoWidth != 0 && videoHeight != 0) {
                        adjustVideoPrompted = false;
                        increaseFrameCount();
                    }
                    if(!isCameraOffline()) {
                        showOffline(false);
                    }
                    break;

                case 5116: // try again later
                    tryAgainCount++;
                    // On the 31st consecutive try-again without a frame in between, the video view
                    // is rebuilt with the other decoder type and the count starts over.
                    if(tryAgainCount > 30) {
                        tryAgainCount = 0;
                        reinitVideoView();
                    }
                    Log.w(TAG, "handler, INFO_TRY_AGAIN_LATER err count=" + tryAgainCount);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Every configuration change, not only rotation, redoes the layout for the new
        // orientation. m_HDCamCapability must already have been set by initCamera.
        super.onConfigurationChanged(configuration);
        updateLayout(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        if (m_HDCamCapability.supportPtzPoint()) {
            // Any open PTZ popup is dismissed, including the submenus opened in mode 2.
            QuickActionMenu menu = ptzMenu;
            if (menu != null) menu.dismiss();
            QuickActionMenu recordMenu = ptzRecordMenu;
            if (recordMenu != null) recordMenu.dismiss();
            QuickActionMenu resetMenu = ptzResetMenu;
            if (resetMenu != null) resetMenu.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setNavigationBarColor exists only from API 21, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.parseColor("#d37e41"));
        }

        // Keeps the screen on while live video is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        devHelper = DeviceManager.getInstance(mContext);
        mHandler = new MainMessageHandler(this);
        // Both handlers must exist before any device callback or spherical surface event, and both
        // are created before the camera is touched in onResume.
        surfaceHandler = new SurfaceMessageHandler(this);
        initIntentData();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");

        if(m_HDLiveView != null) {
            // Playback is disabled before the reference is dropped. Multi-channel devices also
            // release the context they were given.
            m_HDLiveView.playbackEnabled = false;
            if(m_HDCamCapability.isMultiChannel()) {
                m_HDLiveView.releaseContext(mContext);
            }
            m_HDLiveView = null;
        }

        if(devHelper != null) {
            // Releases the DeviceManager helper taken in onCreate.
            devHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBack so that an unset PTZ home point can be offered for saving
        // first. Returning true stops the default finish.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(debug) Log.d(TAG, "onKeyDown(): KeyEvent.KEYCODE_BACK");
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the channel and event type are re-read. The video is restarted with them at the
        // next onResume.
        initIntentData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Stops the one-second tick. initCamParams starts it again on resume.
        timeoutHelper.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Runs on every resume, and initCamera reinflates the whole layout each time, so view
        // references and listeners are recreated.
        initCamera();
        updateLayout(ActivityMain.isPortrait(this));
        initCamParams();
        showLoadingDialog();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        // Stops the stream and releases the views when the screen is no longer visible, before the
        // framework's onStop.
        quit();
        super.onStop();
    }

    /**
     * Check if external storage is available.
     * @return true if storage is available, false if not.
     */
    public static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED. Any other state, including
        // read-only, counts as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Detaches the video views, shuts down audio routing for hand-up cameras, unregisters both
     * callbacks so no further messages arrive, and stops the intercom before stopping AV. A
     * failure while stopping is logged and ignored.
     */
    private void quit() {
        if(debug) Log.d(TAG, "quit(): ");
        detachVideoViews();
        if(audioRouter != null && m_HDCamCapability != null && m_HDCamCapability.supportHandUp()) {
            audioRouter.suspend();
            audioRouter.stop();
            audioRouter.unregisterProximity();
        }

        if(m_HDLiveView != null) {
            m_HDLiveView.removeDataCallback(this);
            m_HDLiveView.removeImageCallback(this);
            if(m_HDLiveView.isConnected()) {
                try {
                    if (intercomOn) { // stop intercom but keep playing
                        intercomOn = false;
                        m_HDLiveView.stopIntercom();
                    }
                    m_HDLiveView.stopAV();
                } catch (Exception ex) {
                    Log.e(TAG, "Fail to stop AV while Back To Device List");
                }
            }
        }
    }

    /**
     * Play a notification sound and blink the auto regulation hint.
     */
    private void promptAdjustVideo() {
        // Does nothing while the video is paused or the camera is offline. Failure to play the
        // notification sound does not stop the hint.
        if(!videoPaused && !isCameraOffline()) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                RingtoneManager.getRingtone(getApplicationContext(), notification).play();
            } catch (Exception ex) { ex.printStackTrace(); }

            layoutAdjustVideo.setVisibility(View.VISIBLE);
            layoutAutoRegulation.setVisibility(View.INVISIBLE);
            // Toggles the hint between visible and invisible every 400 ms over 2.1 seconds,
            // starting from invisible, then removes it with GONE.
            new CountDownTimer(2100L, 400L){
                @Override
                public void onTick(long millisUntilFinished) {
                    if(layoutAutoRegulation.getVisibility() == View.VISIBLE){
                        layoutAutoRegulation.setVisibility(View.INVISIBLE);
                    }else if(layoutAutoRegulation.getVisibility() == View.INVISIBLE){
                        layoutAutoRegulation.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFinish() {
                    layoutAutoRegulation.setVisibility(View.GONE);
                    this.cancel();
                }
            }.start();
        }
    }

    private void startPlayVideo() {
        // Nothing can play without a device, so the call is only logged.
        if(m_HDLiveView == null) {
            Log.w(TAG, "startPlayVideo, camera == null");
            return;
        }

        m_HDLiveView.playbackEnabled = true;
        int quality;
        // Quality 3 is used for event playback (eventType 1), or when the detailed session info is
        // off and the device's playbackMode is not 0. Everything else uses quality 0.
        if ((!ActivityMain.showConnectFailInfo && m_HDLiveView.playbackMode != 0) || eventType == 1) {
            quality = 3;
        } else {
            quality = 0;
        }

        // The video view is chosen and attached before startPlay, using the app-wide
        // hardware-decode setting.
        initVideoView(MainApplication.getInstance().isLiveViewHwDecodeEnabled());

        m_HDLiveView.startPlay(1, quality, (byte) channel, 0L, eventType, soundOn);

        Log.d(TAG, "Start play, quality=" + quality + " bOnGetSnapshot=" + m_HDLiveView.isOnePicPending());

        if(!soundOn) {
            // With sound off, the audio is stopped 500 ms after play starts. The device is re-read
            // inside the task, so a device cleared in the meantime is skipped.
            mHandler.postDelayed(() -> {
                P2PDevice camera = m_HDLiveView;
                if(camera != null)
                    camera.stopAudio();
            }, 500L);
        }
    }

    private void reinitVideoView() {
        // Zeroing the size makes the loading timer and the no-frame check treat the stream as not
        // yet sized. Passing !isHwH264() swaps to the other decoder view. Fish-eye mode is left
        // untouched.
        if(!fishEyeMode && m_HDLiveView != null) {
            videoWidth = 0;
            videoHeight = 0;
            initVideoView(!m_HDLiveView.isHwH264());
        }
    }

    private void toggleSessionInfo() {
        // The flag lives in ActivityMain, so the choice carries over to the next live view.
        ActivityMain.showConnectFailInfo = !ActivityMain.showConnectFailInfo;
        updateSessionInfo();
    }

    private void updateLightButton() {
        if(lightOn) {
            btnLight.setBackground(getResources().getDrawable(R.drawable.btn_selor_light_on));
            txvLight.setText(getText(R.string.light_on).toString());
        }else {
            btnLight.setBackground(getResources().getDrawable(R.drawable.btn_selor_light_off));
            txvLight.setText(getText(R.string.light_off).toString());
        }
    }

    private void updateLightingLevel() {
        // Uses the WK setting for WK-light cameras and the plain lighting setting otherwise. It
        // returns quietly until the matching setting has arrived.
        if(m_HDCamCapability.supportWkLight()) {
            if(wkLightSetting == null) {
                return;
            }
            updateWaveProgress(wkLightSetting.getMode(), wkLightSetting.getDimmer());
        }
        else {
            if(lightingSetting == null) {
                return;
            }
            updateWaveProgress(lightingSetting.getMode(), lightingSetting.getBrightness());
        }
    }

    private void updateSessionInfo() {
        String connType;
        // Before message 5111 supplies a connection mode, nothing is written.
        if (connMode == 0) {
            connType = getText(R.string.Direct_Connection).toString();
        } else if (connMode == 1) {
            connType = getText(R.string.Relay_Connection).toString();
        } else {
            return;
        }

        String sessionInfo;
        // The short form shows only the type, the session number and the quality word. The long
        // form adds frame rate, byte rate, network speed, FIFO counts, network info, firmware and
        // decoder.
        if(!ActivityMain.showConnectFailInfo && !CommonSettingsActivity.isSessionInfoEnabled()) {
            findViewById(R.id.linoutSessionInfoSet).setVisibility(View.INVISIBLE);
            sessionInfo = String.format(Locale.US, "%s, N=%d, %s", connType, sessionNumber, getSignalQuality(fps));
        } else {
            findViewById(R.id.linoutSessionInfoSet).setVisibility(View.VISIBLE);
            String readable = ByteUtil.formatBytes(byteRate, true);
            String speed = ByteUtil.formatBytes(m_HDLiveView.getNetSpeed(), true);
            String frameRate = formatFps(fps);

            sessionInfo = String.format(Locale.US, "%s, N=%d, %sFPS, %s/s", connType, sessionNumber, frameRate, readable);
            sessionInfo += "\nNet speed:" + speed;
            sessionInfo += "\nFIFO video:" + m_HDLiveView.getVideoFifoCount() + " audio:" + m_HDLiveView.getAudioFifoCount();
            sessionInfo += m_HDLiveView.getNetInfo();
            sessionInfo += "\nFW:" + m_HDLiveView.getFirmwareVersion();
            sessionInfo += "\nDecoder:" + (m_HDLiveView.isHwH264() ? "Hardware" : " Software");
        }
        txvSessionInfo.setText(sessionInfo);

        if(m_HDCamCapability.isMultiChannel()) {
            // Uses the same thresholds as getSignalQuality. For example, 12 fps gives the middle
            // icon and the live text, 0 fps gives the lowest icon and the disconnect text.
            if(fps > 5.0 && fps < 15.0) {
                ivWifiStrength.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.img_wifi_02));
            }else if(fps >= 15.0) {
                ivWifiStrength.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.img_wifi_03));
            }else {
                ivWifiStrength.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.img_wifi_04));
            }

            tvConnectStatus.setText(getText((fps > 0.0) ? R.string.info_live : R.string.tips_wifi_disconnect));
        }
    }

    private void onBack() {
        // Asks only when the device is connected, a point list exists and its first point is not
        // enabled. Save sends ptzCommand(13, 0) and then finishes; Cancel just finishes.
        if(m_HDLiveView != null && m_HDLiveView.isConnected()){
            if(ptzPoints != null && !ptzPoints.isEmpty() && !ptzPoints.get(0).isEnabled()){
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 3);
                builder.setTitle(R.string.tips);
                builder.setMessage(R.string.tips_set_ptz_home_position);
                builder.setIcon(R.mipmap.btn_normal_point01_liveview);
                builder.setPositiveButton(TextUtil.format(getText(R.string.btn_save)), (dialog, which) -> {
                    m_HDLiveView.ptzCommand(13, 0);
                    finish();
                });
                builder.setNegativeButton(TextUtil.format(getText(R.string.btn_cancel)), (dialog, which) -> finish());
                builder.create().show();
                return;
            }
        }
        finish();
    }

    private void detachVideoViews() {
        // Fish-eye mode has no controller to detach. Otherwise only the view of the current
        // decoder type is detached, and the hardware view also loses its surface listener.
        if(m_HDLiveView == null) return;

        if(!fishEyeMode) {
            if(m_HDLiveView.isHwH264()) {
                if(hwVideoView != null) {
                    hwVideoView.detachController();
                    hwVideoView.setSurfaceTextureListener(null);
                }
            } else if(touchedView != null) {
                touchedView.detachController();
            }
        }
    }

    private void initFunctions() {
        // Needs the device and its capability object. It decides which function panels are visible
        // from capability flags and resource booleans, then asks the device for light, alarm, arm,
        // notification and PTZ state, whose answers come back through the message handler.
        if(m_HDLiveView == null) return;

        txvActionBarTitle.setText(getText(R.string.app_name).toString());
        setCameraTitle(getString(R.string.liveview_type_realav));
        // Shows the device's stored connection state until the next status message replaces it.
        updateConnectStatus(m_HDLiveView.connInfo);
        if(twoDoorLocks) {
            txvUnlock1.setText(getString(R.string.unlock) + "1");
            txvUnlock2.setText(getString(R.string.unlock) + "2");
        }
        findViewById(R.id.linoutRemoteCameraInfoSet).setVisibility(m_HDCamCapability.isMultiChannel() ? View.VISIBLE : View.GONE);
        findViewById(R.id.liveviewSnapshot).setVisibility(m_HDCamCapability.isNightMode() ? View.VISIBLE : View.GONE);
        findViewById(R.id.linoutManualRecord).setVisibility(m_HDCamCapability.isTimelapseSupported() ? View.VISIBLE : View.GONE);
        findViewById(R.id.liveviewSound).setVisibility(m_HDCamCapability.isBasicMode() ? View.VISIBLE : View.GONE);

        layoutLight.setVisibility((m_HDCamCapability.isWatermarked() || m_HDCamCapability.supportWkLight()) ? View.VISIBLE : View.GONE);
        layoutAlarm.setVisibility(m_HDCamCapability.supportAlarm() ? View.VISIBLE : View.GONE);
        layoutIntercom.setVisibility((m_HDCamCapability.isSnapshotTriggered() && !m_HDCamCapability.isStorageless()) ? View.VISIBLE : View.GONE);

        // The index spinner appears only for devices with more than one channel, and only when the
        // camera_sw_spinner resource allows it.
        layoutCameraIndex.setVisibility((m_HDCamCapability.getChannels().length > 1)
                && getResources().getBoolean(R.bool.camera_sw_spinner) ? View.VISIBLE : View.GONE);
        layoutConversation.setVisibility(m_HDCamCapability.isStorageless() ? View.VISIBLE : View.GONE);
        layoutVideo.setVisibility((getResources().getBoolean(R.bool.live_view_video_pause) && m_HDCamCapability.isStorageless()
                && !m_HDCamCapability.isMultiChannel()) ? View.VISIBLE : View.GONE);
        layoutCamSwitch.setVisibility(m_HDCamCapability.isMultiChannel() && getResources().getBoolean(R.bool.camera_sw_button) ? View.VISIBLE : View.GONE);
        layoutDoorLock1.setVisibility(m_HDCamCapability.isAlarmEnabled() ? View.VISIBLE : View.GONE);
        layoutDoorLock2.setVisibility(m_HDCamCapability.isUpgradable() ? View.VISIBLE : View.GONE);
        layoutAdjustVideo.setVisibility(View.GONE);
        btnHandUp.setVisibility(getResources().getBoolean(R.bool.handUpEnabled) && m_HDCamCapability.supportHandUp() ? View.VISIBLE : View.GONE);

        // The talking-volume area is offered only for multi-channel devices with the switch button
        // enabled, and not on the excluded phone models.
        showTalkingVolumeLayout(m_HDCamCapability.isMultiChannel() && getResources().getBoolean(R.bool.camera_sw_button) && !isDeviceExcluded());
        if(fishEyeMode) initSphericalPlayer();
        if(m_HDCamCapability.isBasicMode()) setSound(soundOn);
        if(m_HDCamCapability.isMultiChannel()) {
            layoutPtz.setVisibility(View.VISIBLE);
            findViewById(R.id.pt_linear_layout).setVisibility(View.VISIBLE);
        }
        else {
            layoutPtz.setVisibility(View.GONE);
            findViewById(R.id.pt_linear_layout).setVisibility(View.GONE);
        }
        if(!m_HDCamCapability.supportAutoRegulation()) {
            layoutAutoRegulation.setVisibility(View.GONE);
        }
        // PTZ-control cameras open the full dialog, which needs the point list from message 181.
        // PTZ-point cameras use the popup menus that initPtzMenu builds.
        if(m_HDCamCapability.supportPtzPoint()) {
            m_HDLiveView.requestPtzInfo();
        }
        // init PTZ Point indicator
        if(m_HDCamCapability.supportPtzControl()) {
            btnPtzZero.setOnClickListener(ptzOnClickListener);
            m_HDLiveView.syncSensorData(); // the point list (181) the PTZ dialog needs
        } else if(m_HDCamCapability.supportPtzPoint()) {
            btnPtzZero.setOnClickListener(ptzMenuOnClickListener);
            initPtzMenu();
        }

        // The arc stays hidden until a lighting or WK setting message shows it.
        if(lightingSetting == null) rlSeekArc.setVisibility(View.GONE);

        seekArc.setOnSeekArcChangeListener(seekArcChangeListener);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekArc.setClipToOutline(false);
        }

        // Only the first matching light type is set up, checked in the order watermarked, two-way,
        // built-in lighting, WK light.
        if(m_HDCamCapability.isWatermarked()) {
            btnLight.setOnClickListener(lightOnClickListener);
            updateLightButton();
        } else if(m_HDCamCapability.isTwoWay()) {
            waitLightStatus = true;
            m_HDLiveView.requestTwoWayLightStatus();
        } else if(m_HDCamCapability.supportLighting()) {
            m_HDLiveView.requestLightingSetting(); // Get Built-in Light Status
        } else if(m_HDCamCapability.supportWkLight()) {
            m_HDLiveView.requestWkLightSetting();
            btnLight.setOnClickListener(wkLightOnClickListener);
            txvLight.setText(getText(R.string.light_setting_title).toString());
            // Ten arc steps, 0 to 9, which setLightLevel turns into dimmer values 10 to 100.
            seekArc.setMax(9);
        }
        if(m_HDCamCapability.supportAlarm()) {
            m_HDLiveView.requestAlarmStatus(); // Get Alarm Status
        }

        // An arm state of -1 means it is unknown yet. The switch then stays hidden and the state
        // is requested, and message 189 shows the switch when the answer arrives.
        layoutArmDisarm.setVisibility((armSupported && m_HDLiveView.getArmState() != -1) ? View.VISIBLE : View.GONE);
        if(armSupported) {
            if(m_HDLiveView.getArmState() == -1) {
                m_HDLiveView.requestArmState();
            } else {
                updateArmState(m_HDLiveView.isArmed(), false);
            }
        }

        if(mContext.getResources().getBoolean(R.bool.is_support_notificaion_enable)) {
            layoutNotificationSwitch.setVisibility(View.VISIBLE);
            m_HDLiveView.requestNotificationEnable();
        } else {
            layoutNotificationSwitch.setVisibility(View.GONE);
        }

        if(m_HDCamCapability.isMultiChannel()) {
            batteryView.setLowBatteryLevel(15); // Set Low Battery Level
        }

        spin_CameraIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                Log.d(TAG, m_HDLiveView.getUid() + " on camera index select, m_nConnInfo=" + m_HDLiveView.connInfo);
                // Channel changes from the spinner only take effect in live view mode 1.
                if (ActivityMain.liveViewMode != 1) {
                    return;
                }
                channel = pos;
                m_HDLiveView.switchChannel(channel, soundOn);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String[] menu = SettingOptionLabels.getInstance(mContext).getChannelNames(m_HDCamCapability.getChannels());
        // The adapter is built only on the first call. Later re-layouts reuse it with its original
        // names, even though menu is recomputed.
        if (adap_CameraIndex == null) adap_CameraIndex = new ArrayAdapter<>(this, R.layout.simple_spinner_item, menu);
        adap_CameraIndex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin_CameraIndex.setAdapter(adap_CameraIndex);
    }

    private void initLayout() {
        // Always inflates the portrait layout; updateLayout then hides or resizes parts for
        // landscape.
        setContentView(R.layout.liveview_portrait);

        layoutConversation = (LinearLayout) findViewById(R.id.llConversation);
        layoutBackground = (LinearLayout) findViewById(R.id.llLiveviewBackground);
        layoutViewArea = (LinearLayout) findViewById(R.id.linoutViewArea);
        layoutOffline = (LinearLayout) findViewById(R.id.linoutOffline);
        txvOfflineTips = (TextView) findViewById(R.id.textViewOfflineTips);
        layoutFunctions = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        layoutCameraIndex = (LinearLayout) findViewById(R.id.linoutCameraIndex);
        layoutArmDisarm = (LinearLayout) findViewById(R.id.liveViewLlArmDisarm); // arm-disarm linear layout
        layoutNotificationSwitch = (LinearLayout) findViewById(R.id.liveViewNotifcationSwitch); // camera notification linear layout
        layoutAdjustVideo = (LinearLayout) findViewById(R.id.liveAdjustVideo);
        txvCameraName = (TextView) findViewById(R.id.txvCameraName);
        txvConnectStatus = (TextView) findViewById(R.id.txvConnectStatus);
        tvConnectStatus = (TextView) findViewById(R.id.tvConnectStatus);
        txvReso = (TextView) findViewById(R.id.txvReso);
        txvSound = (TextView) findViewById(R.id.txvSound);
        txvUnlock1 = (TextView) findViewById(R.id.txvUnlock1);
        txvUnlock2 = (TextView) findViewById(R.id.txvUnlock2);
        txvLight = (TextView) findViewById(R.id.txvLight);
        txvSessionInfo = (TextView) findViewById(R.id.txvSessionInfo);
        ivWifiStrength = (ImageView) findViewById(R.id.ivWiFiStrength);
        ivArm = (ImageView) findViewById(R.id.imageViewArmLiveView);
        ivNotificationSwitch = (ImageView) findViewById(R.id.imageViewNotifcationSwitch);
        btnSound = (Button) findViewById(R.id.btnSound);
        btnRec = (Button) findViewById(R.id.btnRec);
        layoutPtz = (LinearLayout) findViewById(R.id.linoutPTZ);
        layoutAlarm = (LinearLayout) findViewById(R.id.linoutAlarm);
        layoutIntercom = (LinearLayout) findViewById(R.id.linoutIntercomm);
        layoutDoorLock1 = (LinearLayout) findViewById(R.id.linoutDoorLock1);
        layoutDoorLock2 = (LinearLayout) findViewById(R.id.linoutDoorLock2);
        layoutLight = (LinearLayout) findViewById(R.id.linoutLight);
        layoutVideo = (LinearLayout) findViewById(R.id.linoutVideo);
        layoutCamSwitch = (LinearLayout) findViewById(R.id.linoutCamSwitch);
        btnPtzZero = (Button) findViewById(R.id.btnPtzZero);
        btnAlarm = (Button) findViewById(R.id.btnAlarm);
        btnIntercom = (Button) findViewById(R.id.btnIntercomm); // old intercom
        btnDoorLock1 = (Button) findViewById(R.id.btnDoorLock1);
        btnDoorLock2 = (Button) findViewById(R.id.btnDoorLock2);
        btnSnapshot = (Button) findViewById(R.id.btnSnapshot);
        btnLight = (Button) findViewById(R.id.btnLight);
        btnVideo = (Button) findViewById(R.id.btnVideo);
        btnCamSwitch = (Button) findViewById(R.id.btnCamSwitch);
        btnIntercomBig = (Button) findViewById(R.id.btnIntercommBig); // new intercom
        btnHandUp = (Button) findViewById(R.id.btnRvdpHandUp);
        btnRvdpDoorLock1 = (Button) findViewById(R.id.btnRvdpDoorLock1);
        btnRvdpDoorLock2 = (Button) findViewById(R.id.btnRvdpDoorLock2);
        btnTalkingVolumeOpen = (ImageButton) findViewById(R.id.btnTalkingVolumeOpen);
        layoutTalkingVolume = (RoundKornerRelativeLayout) findViewById(R.id.layoutTalkingVolume);
        Button btnLiveAdjustVideo = (Button) findViewById(R.id.btnLiveAdjustVideo);
        ivArrowUp = (ImageView) findViewById(R.id.pt_arrow_up);
        ivArrowDown = (ImageView) findViewById(R.id.pt_arrow_down);
        ivArrowLeft = (ImageView) findViewById(R.id.pt_arrow_left);
        ivArrowRight = (ImageView) findViewById(R.id.pt_arrow_right);
        ivUsingIntercom = (ImageView) findViewById(R.id.imgvUsingIntercom);
        layoutAutoRegulation = (RelativeLayout) findViewById(R.id.autoregulation);
        spin_CameraIndex = (Spinner) findViewById(R.id.spnCameraIndex);
        actionBarLayout = (RelativeLayout) findViewById(R.id.actionBarLayout);
        txvActionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        touchedView = (TouchedView) findViewById(R.id.tochvLiveView);
        hwVideoView = (TouchedTextureView) findViewById(R.id.tochvHwDecodeLiveView);
        sphericalPlayer = (SphericalVideoPlayer) findViewById(R.id.spherical_video_player);
        layoutCameraInfo = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);
        layoutCameraInfo.setOnClickListener(cameraInfoOnClickListener);
        layoutFunctions = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        layoutRecordingNow = (LinearLayout) findViewById(R.id.linoutRecordingNow);

        findViewById(R.id.actionBarBtnBack).setOnClickListener(backOnClickListener);
        btnSnapshot.setOnClickListener(snapshotOnClickListener);
        btnSound.setOnClickListener(soundOnClickListener);
        btnRec.setOnClickListener(recOnClickListener);
        btnAlarm.setOnClickListener(alarmOnClickListener);
        btnIntercom.setOnTouchListener(intercomOnTouchListener);
        btnDoorLock1.setOnClickListener(doorLockOnClickListener);
        btnDoorLock2.setOnClickListener(doorLockOnClickListener);
        btnVideo.setOnClickListener(videoOnClickListener);
        btnCamSwitch.setOnClickListener(camSwitchOnClickListener);
        // Storageless cameras with hand-up get a tap-to-toggle intercom, plus either the volume
        // slider (multi-channel with the slider resource) or long-press cycling of amplification.
        // Other storageless cameras use press-and-hold.
        if(m_HDCamCapability.isStorageless()) {
            if(m_HDCamCapability.supportHandUp()) {
                btnIntercomBig.setOnClickListener(intercomOnClickListener);
                btnHandUp.setOnClickListener(handUpOnClickListener);
                if(m_HDCamCapability.isMultiChannel() && getResources().getBoolean(R.bool.intercomAmpSeekbarEnabled)) {
                    initTalkingVolume();
                } else {
                    btnIntercomBig.setOnLongClickListener(intercomOnLongClickListener);
                    // initCamera has already restored the saved amplification, so the button shows
                    // the stored level.
                    updateIntercomButton(m_HDLiveView.getAmplification());
                }
            } else {
                btnIntercomBig.setOnTouchListener(intercomOnTouchListener);
            }
        }
        btnRvdpDoorLock1.setOnClickListener(doorLockOnClickListener);
        btnRvdpDoorLock2.setOnClickListener(doorLockOnClickListener);
        ivArm.setOnClickListener(armOnClickListener);
        ivNotificationSwitch.setOnClickListener(notificationOnClickListener);
        btnLiveAdjustVideo.setOnClickListener(adjustVideoOnClickListener);

        // To reset all PTZ arrows
        ivArrowUp.setVisibility(View.INVISIBLE);
        ivArrowDown.setVisibility(View.INVISIBLE);
        ivArrowLeft.setVisibility(View.INVISIBLE);
        ivArrowRight.setVisibility(View.INVISIBLE);

        rlSeekArc = (RelativeLayout) findViewById(R.id.rlSeekArc);
        waveProgressView = (WaveProgressView) findViewById(R.id.wpvLightingLevel); // round ball for brightness
        waveProgressView.setOnClickListener(lightLevelOnClickListener);
        seekArc = (SeekArc) findViewById(R.id.seekArc);
        batteryView = (BatteryView) findViewById(R.id.batteryView);
        // initFunctions needs every view found above, so it runs last.
        initFunctions();
    }

    private float getIntercomAmp() {
        // Reads the saved intercom amplification stored under this device's id.
        return CameraDatabase.getIntercomAmp(this, m_HDLiveView.getDeviceId());
    }

    private boolean isIntercomVisible() {
        return CameraDatabase.isIntercomVisible(this, m_HDLiveView.getDeviceId());
    }

    private void initSphericalPlayer() {
        // Player parameters come from a raw resource. If reading them fails, the error is printed
        // and the player is still set up.
        InputStream stream = getApplicationContext().getResources().openRawResource(R.raw.setting_single);
        try {
            sphericalPlayer.setParameter(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Rendering starts only once the texture surface exists. surfaceHandler then hands
                // the player's decode surface to the device.
                sphericalPlayer.startRendering(surface, width, height, surfaceHandler);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Rendering stops with the surface, so it restarts on the next
                // onSurfaceTextureAvailable.
                sphericalPlayer.stopRendering();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        sphericalPlayer.setVisibility(View.VISIBLE);
    }

    private void initCamParams() {
        // Registers for callbacks, plays if already connected, and starts the one-second tick.
        // Without a device the activity finishes.
        Log.v(TAG, "initCamParams, m_curCamera=" + m_HDLiveView);
        if (m_HDLiveView != null) {
            m_HDLiveView.addImageCallback(this);
            m_HDLiveView.addDataCallback(this);
            frameCount = 0;

            spin_CameraIndex.setEnabled(true);
            // Puts the spinner on the channel read from DeviceManager.
            spin_CameraIndex.setSelection(channel);

            if(m_HDCamCapability.supportHandUp())
                initAudioRouter();

            if(m_HDLiveView.isConnected()) {
                if(m_HDCamCapability.isMultiChannel()) {
                    // Multi-channel devices also sync sensor data before playback starts.
                    m_HDLiveView.syncSensorData();
                }
                startPlayVideo();
            }

            // Starts the tick every second, and the tick count restarts so the two-second fps
            // window begins fresh.
            timeoutHelper.start(1000);
            tickCount = 0;
        } else finish();
    }

    private void initAudioRouter() {
        // The router is created once per activity instance; later calls only restart it.
        if(audioRouter != null) {
            audioRouter.start();
            return;
        }
        audioRouter = new AudioRouter(mContext) {
            @Override
            public void onSpeakerStateChanged(boolean usingSpeaker) {
                // The hand-up button is selected when audio goes to the earpiece. The callback may
                // come off the main thread, so the change is posted to it.
                runOnUiThread(() -> btnHandUp.setSelected(!usingSpeaker));
            }

            @Override
            public void onHeadsetPlugged() {
                // When a headset is plugged in, audio is routed to the earpiece.
                audioRouter.useEarpiece();
            }
        };
    }

    private void initIntentData() {
        // Without a DeviceManager, channel stays -1 and eventType stays 0.
        if(devHelper != null) {
            channel = devHelper.getChannel();
            eventType = devHelper.getEventType();
        }
        if(debug) Log.d(TAG,
                "P2PDevHelper is null?" + (devHelper == null)
                        + " initIntentData, Get event type:" + eventType + " channel=" + channel
                        + " OpenGL AM=" + getGlEsVersionFromActivityManager(mContext)
                        + " PM=" + getGlEsVersionFromPackageManager(mContext));
    }

    private void initTalkingVolume() {
        // The close and open buttons swap the slider and its open button, and the choice is saved
        // per camera through showTalkingVolume.
        findViewById(R.id.btnTalkingVolumeClose).setOnClickListener(view -> showTalkingVolume(false));

        btnTalkingVolumeOpen.setOnClickListener(view -> showTalkingVolume(true));

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarTalkingVolume);
        seekBar.setProgress(m_HDLiveView.getTalkVolume());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(m_HDLiveView != null) {
                    // Every step of the slider is sent to the device at once, while only the final
                    // amplification is saved when the touch ends.
                    m_HDLiveView.setTalkVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveIntercomAmp(m_HDLiveView.getAmplification());
            }
        });

        // Restores whether the slider was left open last time for this camera.
        intercomVisible = isIntercomVisible();
    }

    private void initCamera() {
        if(devHelper != null) {
            // The device object comes from DeviceManager. Without one the activity finishes and no
            // layout is built.
            m_HDLiveView = devHelper.getCamera();
        }
        if(m_HDLiveView != null) {
            m_HDCamCapability = m_HDLiveView.getCapabilities();
            // Sound starts on for storageless cameras and off for the others.
            soundOn = m_HDCamCapability.isStorageless();
            // Fish-eye rendering needs API 21 or later, so older devices use the flat views.
            fishEyeMode = m_HDCamCapability.isHdSupported() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
            armSupported = DeviceManager.isFeatureSupported(m_HDLiveView, getResources().getStringArray(R.array.arm_filter_list),
                    getResources().getStringArray(R.array.arm_exception_list));

            // Restored before initLayout, which reads the amplification to draw the intercom
            // button.
            m_HDLiveView.setAmplification(getIntercomAmp());
            initLayout();
        } else finish();
    }

    private boolean isCameraOffline() {
        // Only multi-channel devices can be offline per channel, and only once a battery report
        // has arrived.
        if(m_HDCamCapability.isMultiChannel()) {
            BatteryInfo info = batteryInfo;
            if(info != null && info.isOffline(channel)) {
                return true;
            }
        }
        return false;
    }

    private void showTalkingVolumeLayout(boolean visible) {
        findViewById(R.id.layoutTalkingVolumeRef).setVisibility(visible ? View.VISIBLE : View.GONE);
        if(visible) {
            // When the area is shown, both the slider and its open button start hidden.
            setTalkingVolumeVisible(false, false);
        }
    }

    private void updateLayout(boolean isPortrait) {
        // Portrait adds one window flag and clears the other; landscape does the reverse.
        if(isPortrait) {
            getWindow().addFlags(2048);
            getWindow().clearFlags(1024);
        } else {
            getWindow().addFlags(1024);
            getWindow().clearFlags(2048);
        }

        if (layoutBackground != null) {
            int color = isPortrait ? R.color.PrimeBackgroundColor : R.color.black;
            layoutBackground.setBackgroundColor(getResources().getColor(color));
        }
        int visibility = isPortrait ? View.VISIBLE : View.GONE;
        if (actionBarLayout != null)
            actionBarLayout.setVisibility(visibility);
        if (layoutCameraInfo != null)
            layoutCameraInfo.setVisibility(visibility);
        if (layoutFunctions != null)
            layoutFunctions.setVisibility(visibility);

        // The 4:3 height is used only when the aspect type is 3 or less and the video is 480 or
        // 240 pixels high. Every other case uses 16:9.
        if(m_HDLiveView != null && m_HDCamCapability.getAspectType() <= 3) {
            if(videoHeight == 480 || videoHeight == 240)
                viewHeight = ActivityMain.fullHeight43;
            else
                viewHeight = ActivityMain.fullHeight169;
        }
        else {
            viewHeight = ActivityMain.fullHeight169;
        }
        if (layoutViewArea != null) {
            ViewGroup.LayoutParams layoutParams = layoutViewArea.getLayoutParams();
            // In landscape the view area takes screenHeight as its width and screenWidth as its
            // height.
            layoutParams.width = isPortrait ? viewWidth : ActivityMain.screenHeight;
            // For example, in landscape the area takes ActivityMain.screenHeight as its width and
            // screenWidth as its height.
            layoutParams.height = isPortrait ? viewHeight : ActivityMain.screenWidth;

            layoutViewArea.setLayoutParams(layoutParams);
            layoutViewArea.invalidate();

            if (m_HDLiveView != null && fishEyeMode && sphericalPlayer != null) {
                sphericalPlayer.setSize(layoutParams.width, layoutParams.height);
                // A ratio of 0 becomes 0.8, and any other ratio becomes 2.0.
                sphericalPlayer.setRatio(sphericalPlayer.getRatio() == 0.0f ? 0.8f : 2.0f);
            }
        }

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.view_re_layout_parent);
        if (rl != null) {
            ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
            // The parent of the video views gets the same size as the view area.
            layoutParams.width = isPortrait ? viewWidth : ActivityMain.screenHeight;
            layoutParams.height = isPortrait ? viewHeight : ActivityMain.screenWidth;

            rl.setLayoutParams(layoutParams);
            rl.invalidate();
        }
    }

    private void setSound(boolean on) {
        if(m_HDLiveView != null) {
            // Only sets the device's flag; starting or stopping the audio stream is left to the
            // callers.
            m_HDLiveView.setSoundEnabled(on);
        }

        if(on) {
            btnSound.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
            txvSound.setText(R.string.mute);
        }else {
            btnSound.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
            txvSound.setText(R.string.unmute);
        }
    }

    /**
     * Build the popup menus to record and go to PTZ points.
     */
    private void initPtzMenu() {
        // Mode 0 offers one point with record and reset items. Mode 1 offers record and reset for
        // each of three points in one menu. Mode 2 adds a top menu that opens separate record and
        // reset submenus. Any other mode builds nothing.
        int mode = ActivityMain.ptzPointMode;
        if(mode == 0) {
            MenuAction recordItem = new MenuAction(1, getText(R.string.tips_record_pt).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction resetItem = new MenuAction(2, getText(R.string.tips_reset_pt).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            ptzRecordMenu = new QuickActionMenu(mContext, 1);
            ptzRecordMenu.addActionItem(recordItem);
            ptzRecordMenu.addActionItem(resetItem);
            ptzRecordMenu.setOnActionSelectListener((source, pos, actionId) -> {
                if (pos == 0) {
                    P2PDevice camera = m_HDLiveView;
                    if (camera != null) {
                        // In mode 0 both items use point argument 1, not ptzPoint1.
                        camera.ptzCommand(13, 1);
                    }
                } else if (pos == 1) {
                    P2PDevice camera = m_HDLiveView;
                    if (camera != null) {
                        camera.ptzCommand(12, 1);
                    }
                }
            });
        } else if(mode == 1) {
            MenuAction record1 = new MenuAction(1, getText(R.string.tips_record_pt1).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction reset1 = new MenuAction(2, getText(R.string.tips_reset_pt1).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            MenuAction record2 = new MenuAction(3, getText(R.string.tips_record_pt2).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction reset2 = new MenuAction(4, getText(R.string.tips_reset_pt2).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            MenuAction record3 = new MenuAction(5, getText(R.string.tips_record_pt3).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction reset3 = new MenuAction(6, getText(R.string.tips_reset_pt3).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            ptzRecordMenu = new QuickActionMenu(mContext, 1);
            ptzRecordMenu.addActionItem(record1);
            ptzRecordMenu.addActionItem(reset1);
            ptzRecordMenu.addActionItem(record2);
            ptzRecordMenu.addActionItem(reset2);
            ptzRecordMenu.addActionItem(record3);
            ptzRecordMenu.addActionItem(reset3);
            ptzRecordMenu.setOnActionSelectListener((source, pos, actionId) -> {
                P2PDevice camera = m_HDLiveView;
                if(camera != null) {
                    // Menu positions alternate record and reset for points 1, 2 and 3, so even
                    // positions send 13 and odd positions send 12.
                    if(pos == 0)
                        camera.ptzCommand(13, ptzPoint1);
                    else if(pos == 1)
                        camera.ptzCommand(12, ptzPoint1);
                    else if(pos == 2)
                        camera.ptzCommand(13, ptzPoint2);
                    else if(pos == 3)
                        camera.ptzCommand(12, ptzPoint2);
                    else if(pos == 4)
                        camera.ptzCommand(13, ptzPoint3);
                    else if(pos == 5)
                        camera.ptzCommand(12, ptzPoint3);
                }
            });
        }
        if(ActivityMain.ptzPointMode == 2) {
            MenuAction recordItem = new MenuAction(1, getText(R.string.tips_record_pt).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction resetItem = new MenuAction(2, getText(R.string.tips_reset_pt).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            ptzMenu = new QuickActionMenu(mContext, 1);
            ptzMenu.addActionItem(recordItem);
            ptzMenu.addActionItem(resetItem);
            ptzMenu.setOnActionSelectListener((source, pos, actionId) -> {
                // The top menu dispatches on the action id of the chosen item, not its position,
                // and opens the submenu at the anchor that ptzMenuOnClickListener stored.
                if(actionId == 1) {
                    ptzMenu.dismiss();
                    ptzRecordMenu.showAt(ptzAnchorView);
                    ptzRecordMenu.setAnimationStyle(4);
                }
                else if(actionId == 2) {
                    ptzMenu.dismiss();
                    ptzResetMenu.showAt(ptzAnchorView);
                    ptzResetMenu.setAnimationStyle(4);
                }
            });

            MenuAction record1 = new MenuAction(1, getText(R.string.tips_record_pt1).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction reset1 = new MenuAction(2, getText(R.string.tips_reset_pt1).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            MenuAction record2 = new MenuAction(3, getText(R.string.tips_record_pt2).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction reset2 = new MenuAction(4, getText(R.string.tips_reset_pt2).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            MenuAction record3 = new MenuAction(5, getText(R.string.tips_record_pt3).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_save));
            MenuAction reset3 = new MenuAction(6, getText(R.string.tips_reset_pt3).toString(),
                    getResources().getDrawable(android.R.drawable.ic_menu_revert));
            ptzRecordMenu = new QuickActionMenu(mContext, 1);
            ptzRecordMenu.addActionItem(record1);
            ptzRecordMenu.addActionItem(record2);
            ptzRecordMenu.addActionItem(record3);
            // In mode 2 this menu holds only the three record items, so positions 0 to 2 map to
            // the three points with command 13.
            ptzRecordMenu.setOnActionSelectListener((source, pos, actionId) -> {
                P2PDevice camera = m_HDLiveView;
                if(camera != null) {
                    if(pos == 0)
                        camera.ptzCommand(13, ptzPoint1);
                    else if(pos == 1)
                        camera.ptzCommand(13, ptzPoint2);
                    else if(pos == 2)
                        camera.ptzCommand(13, ptzPoint3);
                }
            });

            ptzResetMenu = new QuickActionMenu(mContext, 1);
            ptzResetMenu.addActionItem(reset1);
            ptzResetMenu.addActionItem(reset2);
            ptzResetMenu.addActionItem(reset3);
            // The reset submenu maps positions 0 to 2 to the three points with command 12.
            ptzResetMenu.setOnActionSelectListener((source, pos, actionId) -> {
                P2PDevice camera = m_HDLiveView;
                if(camera != null) {
                    if(pos == 0)
                        camera.ptzCommand(12, ptzPoint1);
                    else if(pos == 1)
                        camera.ptzCommand(12, ptzPoint2);
                    else if(pos == 2)
                        camera.ptzCommand(12, ptzPoint3);
                }
            });
        }
    }

    boolean isDeviceExcluded() {
        // Returns true when the phone's model starts with the listed prefix or exactly matches the
        // single list entry.
        String model = DeviceProfile.getDeviceName();
        List<String> filterList = Arrays.asList("SM-S960F");

        // A matching phone model prefix or list entry hides the talking volume layout.
        return model.startsWith("SM-G960") || filterList.contains(model);
    }

    /**
     * Synchronized on this, like the fps calculation, so a frame counted during calcFps is not
     * lost when it resets the count.
     */
    private synchronized void increaseFrameCount() {
        frameCount++;
    }

    protected void showLoadingDialog() {
        // Creates the shared dialog only if none is showing; a new timer is started either way.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, getString(R.string.btn_load),
                    getString(R.string.btn_load) + "...", true);
        }

        boolean connected = m_HDLiveView != null && m_HDLiveView.isConnected();
        // An already connected camera is given 5 seconds for its first frame, while a connection
        // still being made is given 80 seconds.
        long millisInFuture = connected ? 5000L : 80000L;

        CountDownTimer timer = new CountDownTimer(millisInFuture, 250L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Closes early once a resolution or a frame has been seen, or when a camera that
                // was connected at start has lost its connection.
                if(videoWidth > 0 || frameCount > 0
                        || (connected && m_HDLiveView != null && !m_HDLiveView.isConnected())) {
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        };
        loadingTimer = timer.start();
    }

    protected void dismissLoadingDialog() {
        // The static dialog may belong to an earlier activity instance. It is dismissed only when
        // its activity is neither finishing nor destroyed, but the reference is always cleared.
        ProgressDialog dialog = progressDialog;
        if(dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed())
                    progressDialog.dismiss();
            } else
                progressDialog.dismiss();

            progressDialog = null;
        }

        CountDownTimer timer = loadingTimer;
        // The timer is cancelled even when no dialog was showing.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void updateCameraName(int channel) {
        RemoteCameraList list = remoteCameraList;
        // The title changes only when the remote camera list has an entry for the channel.
        if (list != null && list.findChannel(channel) != null) {
            setCameraTitle(remoteCameraList.findChannel(channel).getName());
        }
    }

    /**
     * Build a file name with date and time.
     * @return the file name.
     */
    public static String getFileName() {
        // Builds the name as year, two-digit month and day, an underscore, two-digit hour, minute
        // and second, an underscore, then unpadded milliseconds. For example, month 3, day 7,
        // 9:05:02 and 45 ms give the year followed by 0307_090502_45.jpg.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int milSec = calendar.get(Calendar.MILLISECOND);

        StringBuilder buff = new StringBuilder();
        buff.append(year);
        if (month < 10) {
            buff.append('0');
        }
        buff.append(month);
        if (day < 10) {
            buff.append('0');
        }
        buff.append(day);
        buff.append('_');
        if (hour < 10) {
            buff.append('0');
        }
        buff.append(hour);
        if (minute < 10) {
            buff.append('0');
        }
        buff.append(minute);
        if (second < 10) {
            buff.append('0');
        }
        buff.append(second);
        buff.append("_");
        buff.append(milSec);
        buff.append(".jpg");

        return buff.toString();
    }

    /**
     * Open a waiting dialog while connecting to a camera channel.
     * @param channel the camera's channel.
     */
    protected void showConnectingDialog(int channel) {
        // Clears the offline overlay and the frame count so the new channel starts from scratch.
        showOffline(false);
        frameCount = 0;
        if (progressDialog == null) {
            String name;
            if (remoteCameraList != null && remoteCameraList.findChannel(channel) != null) {
                name = remoteCameraList.findChannel(channel).getName();
            } else {
                // Without a list entry the title falls back to "CH" and the channel number, such
                // as CH2.
                name = "CH" + channel;
            }

            name += " " + getString(R.string.info_connecting);
            progressDialog = ProgressDialog.show(mContext, name,
                    getString(R.string.tips_waiting), true);
            // Cannot be cancelled; it closes on the first frame or after 5 seconds.
            progressDialog.setCancelable(false);

            loadingTimer = new CountDownTimer(5000L, 250L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (frameCount > 0) {
                        dismissLoadingDialog();
                    }
                }

                @Override
                public void onFinish() {
                    dismissLoadingDialog();
                }
            }.start();
        }
    }

    private Bitmap getSnapshot() {
        // Takes the frame from whichever view is showing: the spherical player, the hardware
        // texture view, or the last frame of the software view. Returns null when none exists.
        if (fishEyeMode && sphericalPlayer != null) {
            return sphericalPlayer.getBitmap();
        }
        if (m_HDLiveView != null && m_HDLiveView.isHwH264() && hwVideoView != null) {
            return hwVideoView.getBitmap();
        }
        if (touchedView != null) {
            return touchedView.getLastFrame();
        }
        return null;
    }

    /**
     * Get the OpenGL ES version from the activity manager.
     * @return version code.
     */
    private static int getGlEsVersionFromActivityManager(Context context) {
        // Falls back to 0x10000 when the service is missing or reports 0.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null && activityManager.getDeviceConfigurationInfo().reqGlEsVersion != 0)
            return activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
        return 0x10000;
    }

    private void saveIntercomVisible(boolean visible) {
        // The in-memory flag is updated even without a device; the database only when there is
        // one.
        intercomVisible = visible;
        if(m_HDLiveView != null)
            CameraDatabase.updateIntercomVisible(mContext, visible, m_HDLiveView.getDatabaseId());
    }

    /**
     * Shows or removes the offline overlay; the text and icon are set by showOfflineStatus.
     */
    private void showOffline(boolean visible) { layoutOffline.setVisibility(visible ? View.VISIBLE : View.GONE); }

    private void updateNotificationSwitch(boolean armed, boolean enabled) {
        // With the notification-switch capability, a disarmed camera shows a disabled icon and
        // blocks taps. An armed camera animates between on and off. Without the capability, the
        // enabled flag alone picks the animation.
        if(m_HDCamCapability.supportNotificationSwitch()) {
            if(armed) {
                if(enabled) {
                    ivNotificationSwitch.setImageResource(R.drawable.animation_arm);
                }
                else {
                    ivNotificationSwitch.setImageResource(R.drawable.animation_disarm);
                }
                ((Animatable) ivNotificationSwitch.getDrawable()).start();
                notificationSwitchDisabled = false;
            }
            else {
                ivNotificationSwitch.setImageResource(R.mipmap.app_switch_disabled);
                notificationSwitchDisabled = true;
            }
        }else {
            if(enabled)
                ivNotificationSwitch.setImageResource(R.drawable.animation_arm);
            else
                ivNotificationSwitch.setImageResource(R.drawable.animation_disarm);

            ((AnimationDrawable) ivNotificationSwitch.getDrawable()).start();
        }
    }

    private void setCameraTitle(String cameraName) {
        // Produces "device name(camera name)", for example "Door(Front)".
        txvCameraName.setText(String.format("%s(%s)", m_HDLiveView.getName(), cameraName));
    }

    private void updateConnectStatus(int connStatus) {
        if (m_HDLiveView != null) {
            txvConnectStatus.setText(ActivityMain.getStatusText(mContext, connStatus));
            txvConnectStatus.setTextColor(ActivityMain.getStatusColor(mContext, connStatus));

            // Only 5099 counts as connected. Every other code disables the controls below.
            boolean connected = (connStatus == 5099);

            // Snapshot, sound and record also stay disabled while the current remote camera is
            // offline, even when connected.
            btnSnapshot.setEnabled(connected && !isCameraOffline());
            btnSound.setEnabled(connected && !isCameraOffline());
            btnRec.setEnabled(connected && !isCameraOffline());
            btnPtzZero.setEnabled(connected);
            btnAlarm.setEnabled(connected);
            ivArm.setEnabled(connected);
            btnIntercom.setEnabled(connected);
            btnDoorLock1.setEnabled(connected);
            btnDoorLock2.setEnabled(connected);
            btnLight.setEnabled(connected);
            btnVideo.setEnabled(connected);
            btnCamSwitch.setEnabled(connected);
            btnIntercomBig.setEnabled(connected);
            btnRvdpDoorLock1.setEnabled(connected);
            btnRvdpDoorLock2.setEnabled(connected);

            // An offline camera takes precedence over the connection state. A connection that is
            // neither offline nor connected clears the resolution, the session text and the
            // recording indicator.
            if (isCameraOffline()) {
                showOfflineStatus("OFF-LINE");
            } else if (connected) {
                spin_CameraIndex.setEnabled(true);
                showOffline(false);
            } else {
                txvReso.setText("");
                txvSessionInfo.setText("");
                layoutRecordingNow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Set intercom button and talking volume slider visible or invisible.
     * @param layoutVisible to set talking volume slider visible.
     * @param buttonVisible to set the button opening the slider visible.
     */
    private void setTalkingVolumeVisible(boolean layoutVisible, boolean buttonVisible) {
        // Either view may be missing from the layout, so each is checked before use.
        if (layoutTalkingVolume != null)
            layoutTalkingVolume.setVisibility(layoutVisible ? View.VISIBLE : View.INVISIBLE);

        if (btnTalkingVolumeOpen != null)
            btnTalkingVolumeOpen.setVisibility(buttonVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Get the OpenGL ES version from the system features.
     * @return version code.
     */
    private static int getGlEsVersionFromPackageManager(Context context) {
        // The feature entry with no name carries the GL ES version. It returns 0x10000 when that
        // entry reports 0, and 1 when no such entry exists.
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo info : featureInfos) {
                // the feature without a name carries the OpenGL ES version
                if (info.name == null) {
                    if (info.reqGlEsVersion != 0) {
                        return info.reqGlEsVersion;
                    }
                    return 0x10000;
                }
            }
        }
        return 1;
    }

    /**
     * Set all PTZ arrows invisible.
     */
    public void hidePtzArrows() {
        // Uses GONE, while initLayout hides the arrows with INVISIBLE.
        ivArrowUp.setVisibility(View.GONE);
        ivArrowDown.setVisibility(View.GONE);
        ivArrowLeft.setVisibility(View.GONE);
        ivArrowRight.setVisibility(View.GONE);
    }

    /**
     * Choose the view to play the video: fish eye player, TouchedTextureView or TouchedView.
     */
    private void initVideoView(boolean supportHwDecode) {
        // Exactly one of the three video views is left visible, and the flat view not in use is
        // detached. The device is told whether it renders to a surface (fish-eye or hardware) or
        // not, so m_HDLiveView must not be null.
        if(fishEyeMode) {
            sphericalPlayer.setVisibility(View.VISIBLE);
            touchedView.setVisibility(View.GONE);
            hwVideoView.setVisibility(View.GONE);
            Log.i(TAG, "initVideoView, set video player to fish eye lens");
        } else {
            sphericalPlayer.setVisibility(View.GONE);
            if(supportHwDecode) {
                hwVideoView.setVisibility(View.VISIBLE);
                hwVideoView.attachController(m_HDLiveView, channel);
                touchedView.setVisibility(View.GONE);
                touchedView.detachController();
                Log.i(TAG, "initVideoView, set video player to TouchedTextureView");
            }
            else {
                touchedView.setVisibility(View.VISIBLE);
                touchedView.attachController(m_HDLiveView, channel);
                hwVideoView.setVisibility(View.GONE);
                // Clearing the surface listener stops the unused hardware view from reacting to
                // its texture.
                hwVideoView.setSurfaceTextureListener(null);
                hwVideoView.detachController();
                Log.i(TAG, "initVideoView, set video player to TouchedView");
            }
        }
        m_HDLiveView.setVideoMode(fishEyeMode || supportHwDecode);
    }

    private void showTalkingVolume(boolean visible) {
        // Does nothing unless the slider resource is enabled. Otherwise it saves the choice and
        // shows either the slider or its open button, never both.
        if(getResources().getBoolean(R.bool.intercomAmpSeekbarEnabled)) {
            saveIntercomVisible(visible);
            setTalkingVolumeVisible(visible, !visible);
        }
    }

    void updateWaveProgress(int mode, int level){
        boolean supportWave = getResources().getBoolean(R.bool.lighting_level_wave_enabled);
        // Levels outside 0 to 100 change nothing. Mode 3 shows the level with a status label, mode
        // 2 shows a full ball labeled auto, mode 0 shows the off background with no text, and
        // other modes show the level as a percentage.
        if (waveProgressView != null && level >= 0 && level <= 100) {
            float amplitude = 5.0F;
            if (mode == 3) {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(mContext, R.mipmap.bg_light_level));
                waveProgressView.setWaveColor("#FFFFDF3F");
                waveProgressView.setWaveParams(supportWave ? amplitude : 0.0F, 30.0F);
                waveProgressView.setTextStyle("#FFFFFFFF", 40);
                waveProgressView.setProgressText(level, getString(R.string.light_status_dd));
            } else if (mode == 2) {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(mContext, R.mipmap.bg_light_level));
                waveProgressView.setWaveColor("#FFFF4019");
                // Auto mode is always drawn flat, whatever the wave resource says.
                waveProgressView.setWaveParams(0.0F, 30.0F);
                waveProgressView.setTextStyle("#FFFF4019", 60);
                waveProgressView.setProgressText(100, getString(R.string.light_status_auto));
            } else if (mode == 0) {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(mContext, R.mipmap.btn_light_line_off));
                waveProgressView.setWaveColor("#FFFFDF3F");
                waveProgressView.setWaveParams(supportWave ? amplitude : 0.0F, 30.0F);
                waveProgressView.setTextStyle("#FFFFFFFF", 40);
                waveProgressView.setProgressText(0, "");
            } else {
                waveProgressView.setWaveBackground(ContextCompat.getDrawable(mContext, R.mipmap.bg_light_level));
                waveProgressView.setWaveParams(supportWave ? amplitude : 0.0F, 30.0F);
                waveProgressView.setWaveColor("#FFFFDF3F");
                waveProgressView.setTextStyle("#FFFFFFFF", 40);
                waveProgressView.setProgressText(level, level + "%");
            }
        }
    }

    private void setLightLevel(int progress) {
        // Needs the device and the matching setting received earlier; otherwise it returns without
        // sending anything.
        if(m_HDLiveView == null) {
            return;
        }
        if(m_HDCamCapability.supportWkLight()) {
            if(wkLightSetting == null)
                return;
            // Turns the 0–9 arc step into a dimmer of 10 to 100; for example, step 4 gives (4 + 1)
            // * 10 = 50.
            wkLightSetting.setDimmer((progress + 1) * 10);
            m_HDLiveView.setWkLightSetting(wkLightSetting.toBytes());
        }
        else {
            if(lightingSetting == null)
                return;
            // Plain lighting uses the arc progress as the brightness without scaling.
            lightingSetting.setBrightness(progress);
            m_HDLiveView.setLightingSetting(lightingSetting.toBytes());
        }
        updateLightingLevel();
    }

    /**
     * Calculate the frame rate of the last time span.
     */
    private void calcFps(int timeSpan) {
        // A span of zero or less is ignored, so there is no division by zero.
        if(timeSpan <= 0) return;

        synchronized (this) {
            // For example, 24 frames over a span of 2 give 12.0 fps. The count is reset under the
            // same lock as increaseFrameCount.
            fps = (double) frameCount * 1.0 / (double) timeSpan;
            frameCount = 0;

            if (fps < 5) {
                lowFpsCount++;
            }
            else {
                lowFpsCount = 0;
            }
        }
    }

    /**
     * Display the status bitmap to notify the camera is off-line, has no frame, or other status.
     * @param status the status of the remote camera.
     */
    private void showOfflineStatus(String status) {
        // Only "RVDP-TAS", "SAPP-TAS", "OFF-LINE" and "NO-FRAME" have icons. Any other status,
        // such as the string "null", hides the overlay. Only "OFF-LINE" also shows a tip text.
        if (status == null) {
            return;
        }

        int resId = -1;
        int tipsId = -1;

        switch(status) {
            case "RVDP-TAS":
                resId = R.mipmap.img_txrx_broken02;
                break;
            case "SAPP-TAS":
                resId = R.mipmap.img_txrx_broken01;
                break;
            case "OFF-LINE":
                resId = R.mipmap.img_electricity;
                tipsId = R.string.info_offline_tips;
                break;
            case "NO-FRAME":
                resId = R.mipmap.app_offline;
                break;
        }

        if (resId != -1) {
            txvOfflineTips.setText(tipsId != -1 ? getString(tipsId) : "");
            txvOfflineTips.setBackground(null);
            txvOfflineTips.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext, resId), null, null);
            // The loading dialog is closed so it does not cover the overlay.
            dismissLoadingDialog();
        }

        showOffline(resId != -1);
    }

    private void updateArmState(final boolean isArm, boolean isReceive) {
        // Posted to the main thread because the arm result may arrive on another thread.
        runOnUiThread(() -> {
            // Animates only for a change the user just made and only when the resource allows it;
            // other updates show the final frame as a still image.
            boolean animate = isReceive && getResources().getBoolean(R.bool.armedSwitchAnimation);
            if(isArm) {
                if(animate) {
                    ivArm.setImageResource(R.drawable.animation_arm);
                }
                else {
                    ivArm.setImageResource(R.mipmap.img_animate_disarm05_setting);
                }
            } else {
                if(animate) {
                    ivArm.setImageResource(R.drawable.animation_disarm);
                }
                else {
                    ivArm.setImageResource(R.mipmap.img_animate_disarm01_setting);
                }
            }
            if(animate)
                ((AnimationDrawable) ivArm.getDrawable()).start();

            // The notification switch is redrawn because its look depends on the arm state.
            updateNotificationSwitch(isArm, m_HDLiveView.isNotificationEnabled());
        });
    }

    /**
     * Set the intercom button background to distinguish different talk back amplification.
     * @param amp the current talk back amplification.
     */
    private void updateIntercomButton(float amp) {
        // The amplification is compared exactly with the device's maximum and minimum; every other
        // value gets the default background.
        if(amp == P2PDevice.getMaxAmplification()) {
            btnIntercomBig.setBackgroundResource(R.drawable.btn_selor_2_way_intercom_high);
        }else if(amp == P2PDevice.getMinAmplification()) {
            btnIntercomBig.setBackgroundResource(R.drawable.btn_selor_2_way_intercom_low);
        }else {
            btnIntercomBig.setBackgroundResource(R.drawable.btn_selor_2_way_intercom_default);
        }
    }

    /**
     * Save the talking back amplification to database.
     * @param amp the amplification of the camera.
     */
    private void saveIntercomAmp(float amp) {
        // Saved under the device's database id; nothing is saved without a device.
        if(m_HDLiveView != null) {
            CameraDatabase.updateIntercomAmp(mContext, amp, m_HDLiveView.getDatabaseId());
        }
    }

    /**
     * Save a bitmap to a JPEG file.
     * @param path the file path and name.
     * @param bmp the bitmap data.
     */
    public static boolean saveBitmap(String path, Bitmap bmp) {
        boolean rc = false;
        // A null or empty path returns false without touching the bitmap.
        if (path == null || path.length() == 0) {
            return rc;
        }

        // Writes JPEG at quality 80. Any exception yields false, and try-with-resources closes the
        // stream in both cases.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            rc = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    private String getSignalQuality(double fps) {
        // Strictly above 5 and below 15 fps is normal, 15 or more is good, and everything else,
        // including exactly 5, is poor.
        String quality = getText(R.string.Poor).toString();
        if (fps > 5.0 && fps < 15.0)
            quality = getText(R.string.Normal).toString();
        else if (fps >= 15.0)
            quality = getText(R.string.Good).toString();

        return quality;
    }

    /**
     * Image callbacks are registered but ignore their bitmap here.
     */
    @Override
    public void onImageLoaded(Bitmap bmp, Object data) { }

    /**
     * Monitor the frame rate and the connection every second.
     */
    @Override
    public void tick() {
        // Runs once a second: the session info every tick, fps and byte rate every second tick,
        // and the low-frame-rate check every tenth tick.
        tickCount++;
        adjustCheckCount++;
        updateSessionInfo();
        if ((tickCount % 2) == 0) {
            tickCount = 0;
            calcFps(getResources().getInteger(R.integer.fps_time_span));

            if (m_HDLiveView != null) {
                long count = m_HDLiveView.getAvBytesCounter();
                // Counter bytes over two one-second ticks, divided by 2, give bytes per second.
                // For example, a rise of 400000 gives 200000.
                byteRate = (count - lastBytes) / 2L;
                lastBytes = count;
            }
        }

        if ((adjustCheckCount % 10) == 0) {
            adjustCheckCount = 0;
            // Prompts once when connected and more than 5 samples in a row stayed below 5 fps.
            // With fps sampled every two ticks, that takes at least twelve seconds.
            if (!adjustVideoPrompted && m_HDLiveView != null
                    && m_HDLiveView.isConnected()
                    && lowFpsCount > 5) {
                // Only video wider than 640 and taller than 480 leads to a prompt; smaller video
                // keeps its low count.
                if (videoWidth > 640 && videoHeight > 480) {
                    lowFpsCount = 0;
                    adjustVideoPrompted = true;
                    if (m_HDCamCapability.supportAutoRegulation()) {
                        promptAdjustVideo();
                    }
                }
            } else {
                // When the conditions fail, any adjust hint left on screen is removed.
                layoutAdjustVideo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show a PTZ arrow for a short time.
     * @param type 1 = Up, 2 = Down, 3 = Left, 4 = Right
     */
    public void showPtzArrow(int type) {
        // All arrows are cleared first, so a type outside 1 to 4 simply hides them.
        ivArrowUp.setVisibility(View.GONE);
        ivArrowDown.setVisibility(View.GONE);
        ivArrowLeft.setVisibility(View.GONE);
        ivArrowRight.setVisibility(View.GONE);
        if (type == 1) {
            ivArrowUp.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            ivArrowDown.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            ivArrowLeft.setVisibility(View.VISIBLE);
        } else if (type == 4) {
            ivArrowRight.setVisibility(View.VISIBLE);
        }
        // The arrow stays for 300 ms and then every arrow is hidden.
        new CountDownTimer(300L, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                hidePtzArrows();
            }
        }.start();
    }

    private String formatFps(double fps) {
        // Locale.US keeps the decimal point, so 12.25 prints as "12.3" in the session text.
        return String.format(Locale.US, "%.1f", fps);
    }

    /**
     * Handler to pause or resume the video.
     */
    private View.OnClickListener videoOnClickListener = view -> {
        // The button's selected state drives everything: selected pauses the video and sets
        // videoPaused, which suppresses the no-frame overlay and the adjust prompt.
        if(m_HDLiveView == null) return;
        if (debug) Log.d(TAG, "onVideoOnClick(): " + String.valueOf(view));
        view.setSelected(!view.isSelected());
        videoPaused = view.isSelected();
        if (view.isSelected()) {
            m_HDLiveView.pauseVideo();
        } else {
            m_HDLiveView.resumeVideo();
        }
    };

    private View.OnClickListener camSwitchOnClickListener = view -> {
        // Cycles the channels and wraps around; with three channels, channel 2 goes back to 0.
        if(m_HDLiveView == null) return;
        channel++;
        if (channel >= m_HDCamCapability.getChannels().length) channel = 0;
        m_HDLiveView.switchChannel(channel, soundOn);
        // The connecting dialog waits up to 5 seconds for the new channel's first frame.
        showConnectingDialog(channel);
    };

    private View.OnClickListener snapshotOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without mounted external storage a toast is shown and nothing is saved.
            if (!isExternalStorageMounted()) {
                AlertUtils.showToast(mContext, getText(R.string.tips_save1).toString());
                return;
            }

            // Snapshots go to a "snapshot" folder at the root of external storage, created on
            // first use.
            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/snapshot");
            if (!file.exists()) {
                try {
                    file.mkdir();
                } catch (SecurityException se) {
                    return;
                }
            }
            String fileName = file.getAbsoluteFile().toString() + "/" + getFileName();
            Bitmap bmp = getSnapshot();
            boolean result = bmp != null ? saveBitmap(fileName, bmp) : false;
            if (result) {
                // Registers the new file with the media scanner so other apps can find it; the
                // scan result is ignored.
                MediaScannerConnection.scanFile(mContext,
                        new String[]{fileName}, null, (path, uri) -> {
                        });
                AlertUtils.showToast(mContext, getText(R.string.tips_snapshot1).toString());
            } else {
                AlertUtils.showToast(mContext, getText(R.string.tips_snapshot0).toString());
            }
        }
    };

    private View.OnClickListener soundOnClickListener = view -> {
        if(m_HDLiveView == null) return;
        // The button is updated at once, while the device's audio start or stop runs on a new
        // thread.
        soundOn = !soundOn;
        setSound(soundOn);
        if (soundOn) {
            new Thread(() -> m_HDLiveView.startAudio()).start();
        } else {
            new Thread(() -> m_HDLiveView.stopAudio()).start();
        }
    };

    private View.OnClickListener recOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks run in order: no SD card, recording (1), formatting (2), state 3, and only
            // then is recording toggled.
            if (m_HDLiveView == null) {
                Log.e(TAG, "btnRecOnClickListener, camera not exist.");
                return;
            }
            if (!m_HDLiveView.hasSdCard()) {
                AlertUtils.showToast(mContext, getText(R.string.tips_format_no_sdcard).toString());
            } else if (sdCardState == 1) {
                AlertUtils.showToast(mContext, getText(R.string.tips_sdcard_recording).toString());
            } else if (sdCardState == 2) {
                AlertUtils.showToast(mContext, getText(R.string.tips_sdcard_formating).toString());
            } else if (sdCardState == 3) {
                AlertUtils.showToast(mContext, getText(R.string.tips_format_no_sdcard).toString());
            } else {
                m_HDLiveView.toggleRecording();
            }
        }
    };

    /**
     * Build the dialog of PTZ control.
     */
    private View.OnClickListener ptzOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog needs the point list from message 181. Before it arrives the tap is only
            // logged.
            if (ptzPoints == null) {
                Log.w(TAG, "btnPtzOnClickListener, sensor list not ready.");
                return;
            }

            int colorBlack = getResources().getColor(R.color.black);
            final Dialog ptzDialog = new Dialog(mContext, R.style.ptzDialog);
            ptzDialog.setContentView(R.layout.ptz_control);

            // The record buttons are always active; each stores the current position in its point
            // and closes the dialog.
            ptzDialog.findViewById(R.id.btnRecordPoint1).setOnClickListener(view -> {
                recordPoint(ptzPoint1);
                ptzDialog.dismiss();
            });

            ptzDialog.findViewById(R.id.btnRecordPoint2).setOnClickListener(view -> {
                recordPoint(ptzPoint2);
                ptzDialog.dismiss();
            });

            ptzDialog.findViewById(R.id.btnRecordPoint3).setOnClickListener(view -> {
                recordPoint(ptzPoint3);
                ptzDialog.dismiss();
            });

            // A go-to row is active only when its point exists in the list and is enabled.
            // Otherwise it keeps its default look and has no click listener.
            if (ptzPoints.size() > 0 && ptzPoints.get(0).isEnabled()) {
                ((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint1)).setImageResource(R.drawable.btn_selor_point1);
                ((TextView) ptzDialog.findViewById(R.id.tvPtzPoint1)).setTextColor(colorBlack);
                ptzDialog.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(view -> {
                    goToPoint(ptzPoint1);
                    ptzDialog.dismiss();
                });
            }

            if (ptzPoints.size() > 1 && ptzPoints.get(1).isEnabled()) {
                ((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint2)).setImageResource(R.drawable.btn_selor_point2);
                ((TextView) ptzDialog.findViewById(R.id.tvPtzPoint2)).setTextColor(colorBlack);
                ptzDialog.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(view -> {
                    goToPoint(ptzPoint2);
                    ptzDialog.dismiss();
                });
            }

            if (ptzPoints.size() > 2 && ptzPoints.get(2).isEnabled()) {
                ((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint3)).setImageResource(R.drawable.btn_selor_point3);
                ((TextView) ptzDialog.findViewById(R.id.tvPtzPoint3)).setTextColor(colorBlack);
                ptzDialog.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(view -> {
                    goToPoint(ptzPoint3);
                    ptzDialog.dismiss();
                });
            }

            ptzDialog.findViewById(R.id.btnCalibration).setOnClickListener(view -> {
                ptzDialog.dismiss();
                if (m_HDLiveView != null) {
                    // Calibration sends command 16 and shows a ten-step progress dialog that
                    // cannot be cancelled. CalibrationTimer drives it over 10 seconds in 1-second
                    // steps.
                    m_HDLiveView.ptzCommand(16, 0);
                    final ProgressDialog calibrationDialog = new ProgressDialog(mContext, 3);
                    calibrationDialog.setTitle(getString(R.string.TitlePtzCalibration));
                    calibrationDialog.setMessage(getString(R.string.tips_waiting));
                    calibrationDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    calibrationDialog.setMax(10);
                    calibrationDialog.setProgress(1);
                    calibrationDialog.setCancelable(false);
                    calibrationDialog.setProgressNumberFormat(null);
                    calibrationDialog.setProgressPercentFormat(null);
                    calibrationDialog.show();
                    new CalibrationTimer(ActivityLiveView.this, 10000L, 1000L, calibrationDialog).start();
                }
            });

            ptzDialog.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(view -> ptzDialog.dismiss());

            ptzDialog.show();
        }

        /**
         * Move to the given PTZ position index.
         */
        private void goToPoint(int index) {
            // Sends command 12 with the point index.
            if (m_HDLiveView != null) {
                m_HDLiveView.ptzCommand(12, index);
            }
        }

        /**
         * Record current PTZ position to the given index.
         */
        private void recordPoint(int index) {
            if (m_HDLiveView != null) {
                // Marks the point enabled only when command 13 returns a positive result and the
                // index is inside the list, so its go-to row is active the next time the dialog
                // opens.
                int result = m_HDLiveView.ptzCommand(13, index);
                if (ptzPoints != null && index < ptzPoints.size() && result > 0) {
                    ptzPoints.get(index).setEnabled(true);
                }
            }
        }
    };

    /**
     * Show the popup menu of PTZ points.
     */
    private View.OnClickListener ptzMenuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The anchor is stored because the mode-2 top menu opens its submenus at the same view
            // later.
            ptzAnchorView = view;
            int mode = ActivityMain.ptzPointMode;
            // Modes 0 and 1 show the single record menu directly, mode 2 shows the top menu, and
            // any other mode shows nothing.
            if (mode == 0) {
                ptzRecordMenu.showAt(view);
                ptzRecordMenu.setAnimationStyle(4);
            } else if (mode == 1) {
                ptzRecordMenu.showAt(view);
                ptzRecordMenu.setAnimationStyle(4);
            } else if (mode == 2) {
                ptzMenu.showAt(view);
                ptzMenu.setAnimationStyle(4);
            }
        }
    };

    /**
     * Handler to set the alarm of the camera.
     */
    private View.OnClickListener alarmOnClickListener = view -> {
        P2PDevice camera = m_HDLiveView;
        if (camera != null) {
            // Sends 1 to raise the alarm when none is active and 0 to clear it. instantAlarm
            // itself changes only when the device reports back.
            camera.setAlarm(!instantAlarm ? 1 : 0);
        }
    };

    /**
     * Wired only for hand-up cameras, which are the only ones for which initCamParams creates
     * audioRouter.
     */
    private View.OnClickListener handUpOnClickListener = view -> audioRouter.toggleAutoRoute();

    /**
     * Handler to start or stop the intercom.
     */
    private View.OnClickListener intercomOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_HDLiveView == null) return;
            // The audio mode is set to communication before the intercom starts and back to normal
            // after it stops.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int rc;
            if (intercomOn) {
                rc = m_HDLiveView.stopIntercom();
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                rc = m_HDLiveView.startIntercom();
            }
            // Code -6004 shows a busy toast. Only a result of 0 or more flips intercomOn and the
            // button.
            if (rc == -6004) {
                Toast.makeText(mContext, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
            } else if (rc >= 0) {
                intercomOn = !intercomOn;
                btnIntercomBig.setSelected(intercomOn);
            }
            // Portrait is locked while talking and released afterwards. The volume slider follows
            // the saved visibility only while talking.
            if (intercomOn) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                showTalkingVolume(intercomVisible);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                setTalkingVolumeVisible(false, false);
            }
        }
    };

    /**
     * Handler to change the talking back amplification while the intercom is on.
     */
    private View.OnLongClickListener intercomOnLongClickListener = view -> {
        P2PDevice camera = m_HDLiveView;
        // Amplification cycles only while the intercom is on. Otherwise false is returned and the
        // long click is left unhandled.
        if(camera != null && intercomOn) {
            float amp = camera.nextAmplification();
            saveIntercomAmp(amp);
            updateIntercomButton(amp);
            // The amplification is shown through the amplification_factor format string.
            AlertUtils.showToast(this, String.format(Locale.getDefault(),
                    getText(R.string.amplification_factor).toString(), amp));
            return true;
        }
        return false;
    };

    /**
     * Handler to talk with camera while pressing.
     */
    private final View.OnTouchListener intercomOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Press and hold to talk: the camera's sound is muted and its button disabled on down,
            // and the intercom starts with portrait locked.
            if (m_HDLiveView == null) return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.getParent().requestDisallowInterceptTouchEvent(true); // held until released, even in a scrolling page
                m_HDLiveView.stopAudio();
                btnSound.setEnabled(false);
                setSound(false);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (m_HDLiveView.startIntercom() == -6004) {
                    Toast.makeText(mContext, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
                } else {
                    if (m_HDCamCapability.isStorageless()) {
                        btnIntercomBig.setSelected(true);
                    } else {
                        btnIntercom.setSelected(true);
                    }
                    ivUsingIntercom.setVisibility(View.VISIBLE);
                }
                return true;
            }
            // On release the intercom stops, and a second later the sound state and button are
            // restored and audio is restarted.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (m_HDCamCapability.isStorageless()) {
                    btnIntercomBig.setSelected(false);
                } else {
                    btnIntercom.setSelected(false);
                }
                ivUsingIntercom.setVisibility(View.INVISIBLE);
                m_HDLiveView.stopIntercom();
                mHandler.postDelayed(() -> {
                    setSound(soundOn);
                    btnSound.setEnabled(true);
                    m_HDLiveView.startAudio();
                }, 1000L);
            }
            // Events other than down call performClick for accessibility, and every event is
            // consumed.
            view.performClick();
            return true;
        }
    };

    private View.OnClickListener doorLockOnClickListener = view -> {
        int doorIndex;
        // Both door-1 buttons map to door 1 and both door-2 buttons to door 2. Any other id is
        // logged and ignored.
        switch (view.getId()) {
            case R.id.btnDoorLock1:
            case R.id.btnRvdpDoorLock1:
                doorIndex = 1;
                break;
            case R.id.btnDoorLock2:
            case R.id.btnRvdpDoorLock2:
                doorIndex = 2;
                break;
            default:
                Log.w(TAG, "onClick(): Undefine! Cancel!");
                return;
        }
        // The unlock is sent only through AdminPasswordAuth, which asks for authentication first.
        AdminPasswordAuth.getInstance(this, m_HDLiveView).authenticateAndSend(doorIndex);
    };

    private View.OnClickListener wkLightOnClickListener = view -> {
        // The dialog opens only after the WK setting has arrived in message 539.
        if (wkLightSetting == null) return;
        LightSettingDialog dialog = new LightSettingDialog(this, 5);
        dialog.loadSetting(wkLightSetting);
        Log.d(TAG, "Get WK light, mode=" + wkLightSetting.getMode()
                + " time=" + wkLightSetting.getHour() + ":" + wkLightSetting.getMinute() + ":" + wkLightSetting.getSecond()
                + " color=" + wkLightSetting.getColor()
                + " lux=" + wkLightSetting.getLux()
                + " sensitivity=" + wkLightSetting.getSensitivity()
                + " dimmer=" + wkLightSetting.getDimmer());
        // LiveViewLightListener receives the saved values from the dialog.
        dialog.setSaveListener(new LiveViewLightListener(this));
        dialog.show();
    };

    private View.OnClickListener lightOnClickListener = view -> {
        if (m_HDLiveView == null) return;

        // The state flips only after the device accepts it with a result of 0 or more. Cameras
        // that are neither watermarked nor two-way keep -1, so the button never changes.
        boolean on = !lightOn;
        int res = -1;
        if (m_HDCamCapability.isWatermarked()) {
            res = m_HDLiveView.setLightState(on);
        } else if (m_HDCamCapability.isTwoWay()) {
            res = m_HDLiveView.setTwoWayLight(on);
        }

        if (res >= 0) {
            lightOn = on;
            updateLightButton();
        }
    };

    private View.OnClickListener backOnClickListener = view -> {
        Log.i(TAG, "btnBackOnClickListener...!!!");
        onBack();
    };

    private View.OnClickListener adjustVideoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(mContext, 3)
                    .setMessage(getString(R.string.tips_adjust_video_msg))
                    .setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> {
                        // Width 1920 gives adjust type 2, 1280 gives 3, any other width 0.
                        int type = (videoWidth == 1920) ? 2 : ((videoWidth == 1280) ? 3 : 0);
                        m_HDLiveView.setVideoAdjust(0, type, 0);
                        // Both answers reset the ten-tick counter and hide the hint, so the next
                        // low-frame-rate check is ten ticks away.
                        adjustCheckCount = 0;
                        layoutAdjustVideo.setVisibility(View.GONE);
                    })
                    .setNegativeButton(TextUtil.format(getText(R.string.btn_cancel)), (dialog, which) -> {
                        adjustCheckCount = 0;
                        layoutAdjustVideo.setVisibility(View.GONE);
                    })
                    .show();
        }
    };

    private View.OnClickListener armOnClickListener = view -> {
        // The arm switch redraws with animation only when authentication reports success, using
        // the new arm state it returns.
        AdminPasswordAuth helper = AdminPasswordAuth.getInstance(this, m_HDLiveView);
        helper.authenticate();
        helper.setResultCallback((source, success, isArm) -> {
            if (success) {
                updateArmState(isArm, true);
            }
        });
    };

    private View.OnClickListener notificationOnClickListener = view -> {
        // Ignored while updateNotificationSwitch has marked the switch disabled.
        if (notificationSwitchDisabled) return;

        // Any state other than 1 counts as off, so a tap turns notifications on; state 1 turns
        // them off. The device's notification type is kept.
        boolean enable = m_HDLiveView.getNotificationState() != 1;
        P2PDevice camera = m_HDLiveView;
        camera.setNotification(enable, camera.getNotificationType());
        updateNotificationSwitch(m_HDLiveView.isArmed(), enable);
    };

    /**
     * Ten clicks on the camera info toggle the session info.
     */
    private View.OnClickListener cameraInfoOnClickListener = view -> {
        // The counter only grows by clicks and wraps at ten, so every tenth click toggles.
        if ((infoClickCount += 1L) == 10L) {
            infoClickCount = 0L;
            toggleSessionInfo();
        }
    };

    private View.OnClickListener lightLevelOnClickListener = view -> {
        // Moves the light to its next mode, then resends the current arc level so the device and
        // the ball show the new mode.
        if (m_HDCamCapability.supportWkLight()) {
            WkLightSetting setting = wkLightSetting;
            if (setting != null) {
                setting.nextMode();
            }
        } else {
            LightingSetting setting = lightingSetting;
            if (setting != null) {
                setting.nextMode();
            }
        }
        setLightLevel(seekArc.getProgress());
    };

    /**
     * Handler to adjust light level.
     */
    private SeekArc.OnSeekArcChangeListener seekArcChangeListener = new SeekArc.OnSeekArcChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekArc arc) { setLightLevel(arc.getProgress()); }

        @Override
        public void onProgressChanged(SeekArc arc, int progress, boolean fromUser) { updateLightingLevel(); }

        @Override
        public void onStartTrackingTouch(SeekArc arc) { }
    };

    /**
     * The handler for the spherical player to update the decode surface.
     */
    @SuppressLint("HandlerLeak")
    private class SurfaceMessageHandler extends Handler {
        /**
         * Receives events from the spherical player, which initSphericalPlayer passes it when
         * rendering starts.
         */
        private WeakReference<ActivityLiveView> activityRef;

        SurfaceMessageHandler(ActivityLiveView activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef.get() == null) return;

            // Message 1 hands the player's decode surface to the device so decoded frames reach
            // the spherical view.
            if(msg.what == 1) {
                m_HDLiveView.setDecodeSurface(sphericalPlayer.getVideoDecodeSurface());
            }
        }
    }
}
