/*
 * Shows live video from the camera that DeviceManager currently holds. It also wires the on-screen
 * controls for sound, recording, snapshots, PTZ presets, intercom and door opening. onCreate picks
 * the camera, builds the views, registers the activity as the camera's image and data callback,
 * starts the stream and starts a one-second ticker. Each camera callback becomes a Message on
 * messageHandler, which updates the views by message code, so all view work happens on the
 * handler's thread. The frame counter and its timestamps are shared between countFrame and
 * updateFps under the activity's lock. The intercom Timer is shared by the touch listener,
 * PollTask, onPause and handler codes 196 and 197. releaseCamera tears everything down once, on a
 * background thread, guarded by the exiting flag.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.TouchedView;

import app.device.protocol.NetworkInfo2;
import app.camera.P2PDevice;
import app.camera.DeviceManager;
import app.camera.ImageCallback;
import app.camera.DataCallback;
import app.ui.menu.MenuAction;
import app.ui.menu.QuickActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live view screen of a single camera.
 */

public class ActivityScLiveView extends TopActivityGuard implements ImageCallback, RepeatingTask.TickListener, DataCallback {
	/*******************************************************************************
	 *
	 * field define
	 *
	 *******************************************************************************/

	public static int presetIndex = -1;

	/**
	 * Static so the countdown in onCreate can dismiss it. It is dismissed one second after
	 * creation, or at once when there is no camera to show.
	 */
	public static ProgressDialog loadingDialog;

	/**
	 * Intercom polling timer. It is replaced on every press and release of the intercom button and
	 * cancelled by onPause and by handler codes 196 and 197. PollTask clears it when stopping
	 * fails. It is null while no polling runs.
	 */
	Timer timer;

	/**
	 * Set once in onCreate from DeviceManager and set to null by releaseCamera's background
	 * thread, which is why most listeners and handler cases check it before use.
	 */
	private P2PDevice camera = null;

	/**
	 * releaseCamera cancels either of these when it is not null.
	 */
	CountDownTimer sessionTimer = null;
	CountDownTimer watchdogTimer = null;

	/**
	 * Counts ticker ticks and goes back to 0 each time it reaches DISPLAY_POLLING_INTERVAL in
	 * tick, so it stays at 0 or 1 between checks.
	 */
	private int tickCount = 0;
	/** Ticks once a second while the live view runs: fps and the screen-lock check. */
	private final RepeatingTask ticker = new RepeatingTask(this);

	/**
	 * Sized by updateLayout for the orientation and resized once by handler code 5112 for a
	 * 1280x720 stream.
	 */
	private LinearLayout viewArea = null;
	/**
	 * Shown while the stream is down (code 5213 or the failure branch of updateConnectionStatus)
	 * and hidden by every frame message 5212.
	 */
	private LinearLayout offlineLayout = null;
	private LinearLayout cameraIndexLayout = null;
	private RelativeLayout viewParent = null;

	/**
	 * Renders the stream. updateLayout attaches the camera to it on a background thread,
	 * releaseCamera detaches it, and the snapshot listener reads its last frame.
	 */
	private TouchedView liveView = null;

	/**
	 * Channel from DeviceManager. It is passed as a byte to startLiveView and also used as the
	 * spinner's selected index.
	 */
	private int channel = -1;

	private TextView cameraNameView = null;
	private TextView connectStatusView = null;
	private TextView resolutionView = null;
	private TextView sessionInfoView = null;

	private Button snapshotButton = null;
	private Button soundButton = null;
	private Button recordButton = null;
	private Button ptzZeroButton = null;
	private Button intercomButton = null;
	private Button doorOpenButton = null;
	private Button doorOpenNoPowerButton = null;
	private ImageView ptArrowUp = null;
	private ImageView ptArrowDown = null;
	private ImageView ptArrowLeft = null;
	private ImageView ptArrowRight = null;
	private ImageView intercomIcon = null;
	private LinearLayout recordingNowLayout = null;

	private LinearLayout functionsLayout;
	private LinearLayout cameraInfoLayout;
	private RelativeLayout actionBarLayout;
	private TextView actionBarTitle;
	public View lastClickedView;

	/**
	 * Whether audio playback is wanted. It starts true when the camera supports sound, and audio
	 * is restarted from it after code 5099 and after each intercom stop poll.
	 */
	private boolean soundOn = false;
	/**
	 * First byte of the data of handler code 9. Values 1 to 4 choose which PTZ arrow showPtzArrow
	 * flashes.
	 */
	private int ptzDirection = 0;

	/**
	 * Filled from code 5111: connectionType from arg2 and connectionInfo from arg1. Type 0 and
	 * type 1 pick the direct or relay label in updateConnectionStatus, any other value gives an
	 * empty label, and connectionInfo is shown as N=.
	 */
	private int connectionType = -1;
	private int connectionInfo = 0;
	/**
	 * Last stream size from code 5112. It stays 0x0 until the first report, which lets that case
	 * tell the first report from later ones.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Frames since the last updateFps. countFrame increments it and updateFps resets it, both
	 * while holding the activity's monitor.
	 */
	private int frameCounter = 0;

	/**
	 * Text from formatFps, such as "12.50". When detailed info is off, updateConnectionStatus
	 * overwrites it with a quality word until the next updateFps.
	 */
	private String fpsText = "0.00";

	/**
	 * Intent extra "PlaybackTime", 0 when absent. It is passed to startLiveView in onCreate and
	 * again on code 5099.
	 */
	private long playbackTime = 0;
	/**
	 * -1 until a 5114 message in liveViewMode 1 stores its arg2. recordListener starts manual
	 * recording only for values other than 1, 2, 3 and -1.
	 */
	private int recordState = -1;

	private Spinner cameraSpinner;
	private ArrayAdapter<String> spinnerAdapter;

	/**
	 * presetMenuRecord and presetMenuSecond are built only in ptzPointMode 2, while
	 * presetMenuFirst is built in modes 0, 1 and 2. All three stay null in any other mode.
	 */
	private QuickActionMenu presetMenuRecord = null;
	private QuickActionMenu presetMenuFirst = null;
	private QuickActionMenu presetMenuSecond = null;

	/**
	 * Taps on the camera info area. The tenth tap flips ActivityMain.showConnectFailInfo and
	 * resets the count.
	 */
	public long clickCount = 0;
	/**
	 * Parsed from fpsText by updateFps. updateConnectionStatus uses it to choose the Poor, Normal
	 * or Good label.
	 */
	public float fps = 0.0f;

	/**
	 * Set by the first run of releaseCamera's runnable. Any later run returns at once, so teardown
	 * happens once however many paths call it.
	 */
	public boolean exiting = false;
	/**
	 * When true, its initial value, intercom start and stop are repeated by PollTask on timer.
	 * When false, the touch listener calls startIntercom or stopIntercom directly.
	 */
	boolean usePollingTimer = true;
	/**
	 * True between ACTION_DOWN and ACTION_UP on the intercom button. Code 5006 uses it to stop a
	 * held intercom on disconnect.
	 */
	private boolean touchHeld = false;

	/*******************************************************************************
	 *
	 * onCreate
	 *
	 *******************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on for as long as this window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// permitAll turns off StrictMode detection on this thread, so the snapshot file write in
		// snapshotListener and the camera calls made from messageHandler on the main thread are
		// not flagged.
		StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder().permitAll();
		StrictMode.setThreadPolicy(builder.build());

		// Indeterminate dialog stored in the static field so the countdown below, or the no-camera
		// path, can dismiss it.
		loadingDialog = ProgressDialog.show(this, getString(R.string.btn_load), getString(R.string.btn_load) + "...", true);

		int intervalMillis = 100;
		// Runs for 1000 ms with 100 ms ticks that do nothing. Only onFinish matters: it dismisses
		// the loading dialog after one second.
		CountDownTimer countDownTimer = new CountDownTimer(1 * (1000), intervalMillis) {
			@Override
			public void onTick(long l) {}

			@Override
			public void onFinish() {
				loadingDialog.dismiss();
			}
		};
		countDownTimer.start();

		Intent intent = this.getIntent();
		// Both extras default when absent: playback time to 0 and ActivityMain.isRunning to false.
		// isRunning decides whether onStop releases the camera.
		this.playbackTime = intent.getLongExtra("PlaybackTime", 0);
		ActivityMain.isRunning = intent.getBooleanExtra("FromEventNotify", false);

		DeviceManager deviceManager = DeviceManager.getInstance(this);
		this.camera = (P2PDevice) deviceManager.getCurrentCamera();
		this.channel = deviceManager.getChannel();

		// With no camera, the activity returns to ActivityMain. The countdown is cancelled and the
		// dialog dismissed first, so the countdown does not fire after the activity has finished.
		if (deviceManager.isEmpty() || camera == null) {
			Intent mainActivityIntent = new Intent();
			mainActivityIntent.setClass(this, ActivityMain.class);
			this.startActivity(mainActivityIntent);
			countDownTimer.cancel();
			loadingDialog.dismiss();
			this.finish();

		} else {
			// Must run before updateLayout and initCameraFeatures, which both use the view fields
			// that initViews assigns.
			this.initViews();
			actionBarTitle.setText(getText(R.string.app_name).toString());
			updateLayout();
			initCameraFeatures();

			// Sound starts on by default for cameras that support it. setSoundState sets the
			// camera flag and the button look together.
			if (this.camera.isSoundSupported()) {
				Log.d("LiveTest", "SetSoundOn");
				soundOn = true;
				setSoundState(soundOn);
			}

			this.camera.setContext(this);
			this.frameCounter = 0;
			this.camera.enterLiveView = true;
			this.cameraSpinner.setEnabled(true);

			// Callbacks are registered before startLiveView, so the first progress and frame
			// events already reach messageHandler.
			this.camera.addImageCallback(this);
			this.camera.addDataCallback(this);

			// The channel is cast to byte, so a value above 127 wraps around, and -1 is passed as
			// byte -1.
			this.camera.startLiveView(ActivityMain.liveViewMode, (byte) this.channel, this.playbackTime);

			if (soundOn) {
				// Audio is started on its own thread so the camera call does not block onCreate.
				new Thread(() -> camera.startAudio()).start();
			}

			tickCount = 0;
			// A one-second period, so tick runs every second, and fps and the screen-lock check
			// run every second tick.
			ticker.start(1000);

			this.cameraSpinner.setEnabled(true);
			// Setting the selection may fire onItemSelected, which calls switchChannel only in
			// liveViewMode 1. The preset menus are built after this, for the current ptzPointMode.
			this.cameraSpinner.setSelection(channel);

			// Popup Menu
			initPresetMenus();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the flag that onCreate set from FromEventNotify, so a later instance releases its
		// camera in onStop again.
		ActivityMain.isRunning = false;
		super.onDestroy();
	}

	/*******************************************************************************
	 *
	 * onKeyDown
	 *
	 *******************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back releases the camera and finishes this activity, then still passes the key on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.releaseCamera();
			this.finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	/*******************************************************************************
	 *
	 * onStop
	 *
	 *******************************************************************************/
	@Override
	protected void onStop() {
		// Releases only when ActivityMain.isRunning is false. An instance opened with
		// FromEventNotify true keeps its camera through onStop and is released by back, the back
		// button, a screen lock or the connection-full dialog instead.
		if (ActivityMain.isRunning == false) {
			this.releaseCamera();
		}

		super.onStop();
	}

	@Override
	protected void onPause() {

		// Stops any intercom request polling when the activity leaves the foreground, so PollTask
		// does not keep calling the camera in the background.
		if (usePollingTimer) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		super.onPause();
		return;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Configuration config = getResources().getConfiguration();

		// Open preset popups are dismissed because their anchor positions belong to the old
		// layout.
		if (this.presetMenuRecord != null) {
			this.presetMenuRecord.dismiss();
		}
		if (this.presetMenuFirst != null) {
			this.presetMenuFirst.dismiss();
		}
		if (this.presetMenuSecond != null) {
			this.presetMenuSecond.dismiss();
		}

		// Both orientations call updateLayout, which reads the orientation itself. Any other
		// orientation value leaves the layout unchanged.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.updateLayout();
		}else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			this.updateLayout();
		}
	}

	private void updateLayout(){
		// Portrait shows the bars and fills the full width. The height is fullWidth times the
		// camera's aspect ratio, so 1080 at a ratio of 0.5625 gives 607. Without a camera it uses
		// 3/4, so 1080 gives 810.
		if(ActivityMain.isPortrait(this)){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			this.actionBarLayout.setVisibility(View.VISIBLE);
			this.cameraInfoLayout.setVisibility(View.VISIBLE);
			this.functionsLayout.setVisibility(View.VISIBLE);
			this.viewParent.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
			ViewGroup.LayoutParams layoutParams = this.viewArea.getLayoutParams();
			layoutParams.width = ActivityMain.fullWidth;
			if(this.camera != null){
				layoutParams.height= (int) (ActivityMain.fullWidth *  camera.getVideoAspectRatio());
			}else{
				layoutParams.height= (int) (ActivityMain.fullWidth *  3f/4f);
			}
			this.viewArea.setLayoutParams(layoutParams);

		}else{
			// Landscape goes full screen on black and hides the action bar, the info area and the
			// function area, leaving only the video area.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			this.actionBarLayout.setVisibility(View.GONE);
			this.cameraInfoLayout.setVisibility(View.GONE);
			this.functionsLayout.setVisibility(View.GONE);
			this.viewParent.setBackgroundColor(Color.BLACK);
			ViewGroup.LayoutParams layoutParams = this.viewArea.getLayoutParams();
			// In landscape screenHeight is used as the width and screenWidth as the height.
			layoutParams.width = ActivityMain.screenHeight;
			layoutParams.height= ActivityMain.screenWidth;
			this.viewArea.setLayoutParams(layoutParams);
		}
		// Each layout update, including the first one from onCreate, adds the callbacks again and
		// re-attaches the camera to liveView on a background thread.
		if (this.camera != null) {
			this.camera.addDataCallback(this);
			this.camera.addImageCallback(this);

			new Thread(new Runnable() {
				@Override
				public void run() {
					liveView.attachController(camera, 0);
				}
			}).start();
		}
	}

	/**
	 * Called on back
	 */
	private void releaseCamera(){
		// The teardown runs on a new thread. The exiting flag makes only the first run do any
		// work, whichever of the back key, back button, onStop, code 6000 or the connection-full
		// dialog triggers it.
		Runnable releaseRunnable = new Runnable() {
			@Override
			public void run() {

				if (exiting)
					return;

				exiting = true;

				if(sessionTimer != null){
					sessionTimer.cancel();
				}

				if(watchdogTimer != null){
					watchdogTimer.cancel();
				}
				// Stopping the ticker ends the fps updates and the screen-lock check, so no new
				// 6000 message is posted.
				ticker.stop();

				// liveView is detached before the camera reference is dropped below.
				if (ActivityScLiveView.this.liveView != null) {
					ActivityScLiveView.this.liveView.detachController();
				}

				if (ActivityScLiveView.this.camera == null) {
					return;
				}

				if (ActivityScLiveView.this.camera != null) {
					// Callbacks are removed before playback stops, so this camera sends no more
					// messages to messageHandler.
					ActivityScLiveView.this.camera.removeDataCallback((DataCallback) ActivityScLiveView.this);
					ActivityScLiveView.this.camera.removeImageCallback((ImageCallback) ActivityScLiveView.this);

					// A failure to stop playback is only logged, and the flag and reference
					// cleanup below still runs.
					try {
						ActivityScLiveView.this.camera.stopPlayback();
					} catch (Exception e) {
						Log.e("LiveView", "Fail to stop AV while Back To Device List");
					}
				}

				if (ActivityScLiveView.this.camera != null) {
					System.out.println(" ActivityLiveView::quit(),m_curCamera.m_bEnterLiveView=" + ActivityScLiveView.this.camera.enterLiveView);
					// The live view flag is cleared on the camera, then the reference is dropped.
					// From here on, the null checks in listeners and handler cases skip camera
					// work.
					ActivityScLiveView.this.camera.enterLiveView = false;
					ActivityScLiveView.this.camera = null;
				}
			}
		};
		new Thread(releaseRunnable).start();
	}

	private void initViews() {
		// Set content View && Action Bar
		this.setContentView(R.layout.liveview_portrait_sc);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Find views by ID
		this.viewParent = (RelativeLayout) this.findViewById(R.id.relaoutViewParent);
		this.viewArea = (LinearLayout) this.findViewById(R.id.linoutViewArea);
		this.offlineLayout = (LinearLayout) this.findViewById(R.id.linoutOffline);
		this.functionsLayout = (LinearLayout) this.findViewById(R.id.linoutFunctionsSet);
		this.cameraIndexLayout = (LinearLayout) this.findViewById(R.id.linoutCameraIndex);
		this.cameraNameView = (TextView) this.findViewById(R.id.txvCameraName);
		this.connectStatusView = (TextView) this.findViewById(R.id.txvConnectStatus);
		this.resolutionView = (TextView) this.findViewById(R.id.txvReso);
		this.sessionInfoView = (TextView) this.findViewById(R.id.txvSessionInfo);
		this.soundButton = (Button) this.findViewById(R.id.btnSound);
		this.recordButton = (Button) this.findViewById(R.id.btnRec);
		this.ptzZeroButton = (Button) this.findViewById(R.id.btnPtzZero);
		this.intercomButton = (Button) this.findViewById(R.id.btnIntercomm);
		this.doorOpenButton = (Button) this.findViewById(R.id.btnDoorOpen);
		this.doorOpenNoPowerButton = (Button) this.findViewById(R.id.btnDoorOpenWithoutPower);
		this.snapshotButton = (Button) this.findViewById(R.id.btnSnapshot);
		this.ptArrowUp = (ImageView) this.findViewById(R.id.pt_arrow_up);
		this.ptArrowDown = (ImageView) this.findViewById(R.id.pt_arrow_down);
		this.ptArrowLeft = (ImageView) this.findViewById(R.id.pt_arrow_left);
		this.ptArrowRight = (ImageView) this.findViewById(R.id.pt_arrow_right);
		this.intercomIcon = (ImageView) this.findViewById(R.id.imgvUsingIntercom);
		this.cameraSpinner = (Spinner) this.findViewById(R.id.spnCameraIndex);

		this.actionBarLayout = (RelativeLayout) this.findViewById(R.id.actionBarLayout);

		this.actionBarTitle = (TextView) this.findViewById(R.id.actionBarTitle);

		this.liveView = (TouchedView) this.findViewById(R.id.tochvLiveView);

		this.cameraInfoLayout = (LinearLayout) this.findViewById(R.id.linoutCameraInfoSet);
		// Feeds the ten-tap toggle of the detailed session info.
		this.cameraInfoLayout.setOnClickListener(this.cameraInfoClickListener);

		this.functionsLayout = (LinearLayout) this.findViewById(R.id.linoutFunctionsSet);

		this.recordingNowLayout = (LinearLayout) this.findViewById(R.id.linoutRecordingNow);

		// Set listener
		this.findViewById(R.id.actionBarBtnBack).setOnClickListener(this.backListener);

		// Buttons whose features the camera lacks get listeners too. initCameraFeatures hides
		// those buttons afterwards.
		this.soundButton.setOnClickListener(this.soundListener);
		this.recordButton.setOnClickListener(this.recordListener);
		this.ptzZeroButton.setOnClickListener(this.presetListener);
		// A touch listener rather than a click listener, so that press and release can start and
		// stop talking.
		this.intercomButton.setOnTouchListener(this.intercomTouchListener);
		this.doorOpenButton.setOnClickListener(this.doorOpenListener);
		this.doorOpenNoPowerButton.setOnClickListener(this.doorOpenNoPowerListener);
		this.snapshotButton.setOnClickListener(this.snapshotListener);

		// PTZ arrows start hidden
		this.ptArrowUp.setVisibility(View.INVISIBLE);
		this.ptArrowDown.setVisibility(View.INVISIBLE);
		this.ptArrowLeft.setVisibility(View.INVISIBLE);
		this.ptArrowRight.setVisibility(View.INVISIBLE);
	}

	// Popup menu function
	public void initPresetMenus() {

		// Mode 0 uses one two-item menu that always sends to preset 0: position 0 (the record
		// label) sends sendPtzCommand(13), and position 1 (the reset label) sends 12.
		if (ActivityMain.ptzPointMode == 0) {

			MenuAction presetActionFirst1 = new MenuAction(1, getText(R.string.tips_record_pt).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetActionFirst2 = new MenuAction(2, getText(R.string.tips_reset_pt).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));

			this.presetMenuFirst = new QuickActionMenu(this, 1);
			this.presetMenuFirst.addActionItem(presetActionFirst1);
			this.presetMenuFirst.addActionItem(presetActionFirst2);

			this.presetMenuFirst.setOnActionSelectListener(new QuickActionMenu.ActionSelectListener() {
				@Override
				public void onActionSelected(QuickActionMenu source, int pos, int actionId) {
					if (pos == 0) {
						if (camera != null) {
							presetIndex = 0;
							camera.sendPtzCommand(13);
						}
					} else if (pos == 1) {
						if (camera != null) {
							presetIndex = 0;
							camera.sendPtzCommand(12);
						}
					}
				}
			});

		} else if (ActivityMain.ptzPointMode == 1) {

			// Mode 1 uses one six-item menu that alternates record and reset for three points.
			// Position p selects preset p / 2 and sends 13 for an even p and 12 for an odd p. For
			// example, position 3 gives preset 1 with command 12.
			MenuAction presetActionFirst1 = new MenuAction(1, getText(R.string.tips_record_pt1).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetActionFirst2 = new MenuAction(2, getText(R.string.tips_reset_pt1).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));
			MenuAction presetActionFirst3 = new MenuAction(3, getText(R.string.tips_record_pt2).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetActionFirst4 = new MenuAction(4, getText(R.string.tips_reset_pt2).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));
			MenuAction presetActionFirst5 = new MenuAction(5, getText(R.string.tips_record_pt3).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetActionFirst6 = new MenuAction(6, getText(R.string.tips_reset_pt3).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));

			this.presetMenuFirst = new QuickActionMenu(this, 1);
			this.presetMenuFirst.addActionItem(presetActionFirst1);
			this.presetMenuFirst.addActionItem(presetActionFirst2);
			this.presetMenuFirst.addActionItem(presetActionFirst3);
			this.presetMenuFirst.addActionItem(presetActionFirst4);
			this.presetMenuFirst.addActionItem(presetActionFirst5);
			this.presetMenuFirst.addActionItem(presetActionFirst6);

			this.presetMenuFirst.setOnActionSelectListener(new QuickActionMenu.ActionSelectListener() {
				@Override
				public void onActionSelected(QuickActionMenu source, int pos, int actionId) {
					if (pos == 0) {
						if (camera != null) {
							presetIndex = 0;
							camera.sendPtzPresetCommand(13, presetIndex);
						}
					} else if (pos == 1) {
						if (camera != null) {
							presetIndex = 0;
							camera.sendPtzPresetCommand(12, presetIndex);
						}
					} else if (pos == 2) {
						if (camera != null) {
							presetIndex = 1;
							camera.sendPtzPresetCommand(13, presetIndex);
						}
					} else if (pos == 3) {
						if (camera != null) {
							presetIndex = 1;
							camera.sendPtzPresetCommand(12, presetIndex);
						}
					} else if (pos == 4) {
						if (camera != null) {
							presetIndex = 2;
							camera.sendPtzPresetCommand(13, presetIndex);
						}
					} else if (pos == 5) {
						if (camera != null) {
							presetIndex = 2;
							camera.sendPtzPresetCommand(12, presetIndex);
						}
					}
				}
			});

		}

		// Mode 2 uses two levels. presetMenuRecord picks a submenu: presetMenuFirst holds the
		// three record items and sends 13, and presetMenuSecond holds the three reset items and
		// sends 12. In both submenus the position is the preset index.
		if (ActivityMain.ptzPointMode == 2) {

			MenuAction presetptz1 = new MenuAction(1, getText(R.string.tips_record_pt).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetptz2 = new MenuAction(2, getText(R.string.tips_reset_pt).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));

			this.presetMenuRecord = new QuickActionMenu(this, 1);
			this.presetMenuRecord.addActionItem(presetptz1);
			this.presetMenuRecord.addActionItem(presetptz2);
			// open the record or the reset sub menu
			this.presetMenuRecord.setOnActionSelectListener(new QuickActionMenu.ActionSelectListener() {
				@Override
				public void onActionSelected(QuickActionMenu source, int pos, int actionId) {
					// Branches on actionId, not position. The submenu opens at lastClickedView,
					// which presetListener set when this menu was opened.
					if (actionId == 1) {
						presetMenuRecord.dismiss();
						presetMenuFirst.showAt(lastClickedView);
						presetMenuFirst.setAnimationStyle(4);
					} else if (actionId == 2) {
						presetMenuRecord.dismiss();
						presetMenuSecond.showAt(lastClickedView);
						presetMenuSecond.setAnimationStyle(4);
					}

				}
			});

			MenuAction presetAction1 = new MenuAction(1, getText(R.string.tips_record_pt1).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetAction2 = new MenuAction(2, getText(R.string.tips_reset_pt1).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));
			MenuAction presetAction3 = new MenuAction(3, getText(R.string.tips_record_pt2).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetAction4 = new MenuAction(4, getText(R.string.tips_reset_pt2).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));
			MenuAction presetAction5 = new MenuAction(5, getText(R.string.tips_record_pt3).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_save));
			MenuAction presetAction6 = new MenuAction(6, getText(R.string.tips_reset_pt3).toString(),
					getResources().getDrawable(android.R.drawable.ic_menu_revert));

			this.presetMenuFirst = new QuickActionMenu(this, 1);
			this.presetMenuFirst.addActionItem(presetAction1);
			this.presetMenuFirst.addActionItem(presetAction3);
			this.presetMenuFirst.addActionItem(presetAction5);

			this.presetMenuFirst.setOnActionSelectListener(new QuickActionMenu.ActionSelectListener() {
				@Override
				public void onActionSelected(QuickActionMenu source, int pos, int actionId) {
					if (pos == 0) {
						if (camera != null) {
							presetIndex = 0;
							camera.sendPtzPresetCommand(13, presetIndex);
						}
					} else if (pos == 1) {
						if (camera != null) {
							presetIndex = 1;
							camera.sendPtzPresetCommand(13, presetIndex);
						}
					} else if (pos == 2) {
						if (camera != null) {
							presetIndex = 2;
							camera.sendPtzPresetCommand(13, presetIndex);
						}
					}
				}
			});

			this.presetMenuSecond = new QuickActionMenu(this, 1);
			this.presetMenuSecond.addActionItem(presetAction2);
			this.presetMenuSecond.addActionItem(presetAction4);
			this.presetMenuSecond.addActionItem(presetAction6);

			this.presetMenuSecond.setOnActionSelectListener(new QuickActionMenu.ActionSelectListener() {
				@Override
				public void onActionSelected(QuickActionMenu source, int pos, int actionId) {
					if (pos == 0) {
						if (camera != null) {
							presetIndex = 0;
							camera.sendPtzPresetCommand(12, presetIndex);
						}
					} else if (pos == 1) {
						if (camera != null) {
							presetIndex = 1;
							camera.sendPtzPresetCommand(12, presetIndex);
						}
					} else if (pos == 2) {
						if (camera != null) {
							presetIndex = 2;
							camera.sendPtzPresetCommand(12, presetIndex);
						}
					}
				}
			});
		}
	}

	private void initCameraFeatures() {

		// Each control is shown only when the camera reports the matching feature. With no camera,
		// all controls keep their layout visibility.
		if (this.camera != null) {
			this.cameraNameView.setText(this.camera.getName());

			if (this.camera.supportsSnapshot()) {
				this.snapshotButton.setVisibility(View.VISIBLE);
			} else {
				this.snapshotButton.setVisibility(View.GONE);
			}

			if (this.camera.isSoundSupported()) {
				this.soundButton.setVisibility(View.VISIBLE);
			} else {
				this.soundButton.setVisibility(View.GONE);
			}

			if (this.camera.supportsRecord()) {
				this.recordButton.setVisibility(View.VISIBLE);
			} else {
				this.recordButton.setVisibility(View.GONE);
			}

			if (this.camera.supportsIntercom()) {
				this.intercomButton.setVisibility(View.VISIBLE);
			} else {
				this.intercomButton.setVisibility(View.GONE);
			}

			// Without multi-channel support the index row is GONE, while the spinner itself is
			// only INVISIBLE.
			if (this.camera.supportsMultiChannel()) {
				this.cameraIndexLayout.setVisibility(View.VISIBLE);
				this.cameraSpinner.setVisibility(View.VISIBLE);
			} else {
				this.cameraIndexLayout.setVisibility(View.GONE);
				this.cameraSpinner.setVisibility(View.INVISIBLE);
			}

			if (!this.camera.supportsPtzPreset()) {
				this.ptzZeroButton.setVisibility(View.GONE);
			} else {
				this.ptzZeroButton.setVisibility(View.VISIBLE);
			}

			if (!this.camera.supportsDoorOpen()) {
				this.doorOpenButton.setVisibility(View.GONE);
			} else {
				this.doorOpenButton.setVisibility(View.VISIBLE);
			}

			if (!this.camera.supportsDoorOpenWithoutPower()) {
				this.doorOpenNoPowerButton.setVisibility(View.GONE);
			} else {
				this.doorOpenNoPowerButton.setVisibility(View.VISIBLE);
			}
		}

		// for StaticIP mode & event play to show index
		this.cameraSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selection changes act only in liveViewMode 1. There the camera switches to the
				// chosen position as its channel and keeps the current sound setting.
				if (ActivityMain.liveViewMode != 1) {
					return;
				}

				if (ActivityScLiveView.this.camera != null) {
					ActivityScLiveView.this.camera.switchChannel(position, soundOn);
					Log.e("NOVA", " m_curCamera.m_nConnInfo=" + ActivityScLiveView.this.camera.connInfo);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Four fixed labels, so spinner positions 0 to 3 are the channel numbers. The adapter is
		// created once and reused if this method runs again.
		String[] spinnercontent = new String[] {"Camera 1", "Camera 2", "Camera 3", "Camera 4"};

		if (spinnerAdapter == null) {
			this.spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, spinnercontent);
		}
		this.spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.cameraSpinner.setAdapter(this.spinnerAdapter);
	}

	// Ten taps on the camera info area toggle the detailed session info
	private OnClickListener cameraInfoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both branches flip the flag on the tenth tap and reset the count, so each ten taps
			// turn detailed info on or off. For example, with the flag false, the tenth tap sets
			// it true.
			ActivityScLiveView.this.clickCount++;
			if (!ActivityMain.showConnectFailInfo) {
				if (ActivityScLiveView.this.clickCount == 10) {
					ActivityScLiveView.this.clickCount = 0;
					ActivityMain.showConnectFailInfo = true;
				}
			} else if (ActivityMain.showConnectFailInfo) {
				if (ActivityScLiveView.this.clickCount == 10) {
					ActivityScLiveView.this.clickCount = 0;
					ActivityMain.showConnectFailInfo = false;
				}
			}
		}
	};

	private OnClickListener soundListener = new OnClickListener() {
		public void onClick(View view) {
			if (ActivityScLiveView.this.camera == null) {
				return;
			}

			// XOR with true flips the flag. setSoundState then updates the camera and the button,
			// and the audio call runs on a new thread.
			ActivityScLiveView.this.soundOn = ActivityScLiveView.this.soundOn ^ true;

			ActivityScLiveView.this.setSoundState(soundOn);

			// set Sound On
			if (soundOn) {
				new Thread(() -> camera.startAudio()).start();
			} else {   // set Sound Off
				new Thread(() -> camera.stopAudio()).start();
			}
		}
	};

	private void setSoundState(boolean state) {
		if (camera != null) {
			// The button shows the sound-on drawable with the "mute" text while sound is on, and
			// the reverse while it is off.
			camera.setAudioOn(state);
		}

		if (state) {
			soundButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_on, 0, 0);
			soundButton.setText(R.string.mute);

		} else {
			soundButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_off, 0, 0);
			soundButton.setText(R.string.unmute);
		}
	}

	private OnClickListener recordListener = new OnClickListener() {
		public void onClick(View view) {
			if (ActivityScLiveView.this.camera == null) {
				return;
			}

			// Values 1, 2, 3 and -1 each show a toast (recording, formatting, no SD card, system
			// busy) and do nothing else. Any other stored state, such as 0, starts a manual
			// recording.
			if (ActivityScLiveView.this.recordState == 1) {
				AlertUtils.showToast(ActivityScLiveView.this, ActivityScLiveView.this.getText(R.string.tips_sdcard_recording).toString());

			} else if (ActivityScLiveView.this.recordState == 2) {
				AlertUtils.showToast(ActivityScLiveView.this, ActivityScLiveView.this.getText(R.string.tips_sdcard_formating).toString());

			} else if (ActivityScLiveView.this.recordState == 3) {
				AlertUtils.showToast(ActivityScLiveView.this, ActivityScLiveView.this.getText(R.string.tips_format_no_sdcard).toString());

			} else if (ActivityScLiveView.this.recordState == -1) {
				AlertUtils.showToast(ActivityScLiveView.this, ActivityScLiveView.this.getText(R.string.toast_systembusy).toString());

			} else {
				if (ActivityScLiveView.this.camera != null) {
					ActivityScLiveView.this.camera.startManualRecord();
				}
			}
		}
	};

	private OnClickListener snapshotListener = new OnClickListener() {
		public void onClick(View v) {

			// The storage check comes first, and when storage is not mounted the tips_save1 toast
			// is shown. Otherwise the file goes to a "snapshot" folder at the root of external
			// storage. If creating that folder throws SecurityException, the click ends without
			// any toast.
			if (ActivityScLiveView.isSdCardMounted()) {

				File snapshotFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot");

				if (!snapshotFolder.exists()) {
					try {
						snapshotFolder.mkdir();

					} catch (SecurityException e) {

						return;
					}
				}

				String filePath = snapshotFolder.getAbsoluteFile().toString() + "/" + ActivityScLiveView.getSnapshotFileName();

				Bitmap bmBuff = null;

				if (ActivityScLiveView.this.liveView != null) {

					// A missing liveView or a null last frame leaves writeBitmap false, which
					// shows the failure toast.
					bmBuff = liveView.getLastFrame();
				}

				boolean writeBitmap = false;

				if (bmBuff != null) {
					writeBitmap = ActivityScLiveView.this.saveBitmap(filePath, bmBuff);
				}

				if (writeBitmap) {
					// A written file is handed to the media scanner so that media apps can index
					// it. The completion callback does nothing.
					MediaScannerConnection.scanFile(ActivityScLiveView.this, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String s, Uri uri) {
						}
					});
					AlertUtils.showToast(ActivityScLiveView.this, ActivityScLiveView.this.getText(R.string.tips_snapshot1).toString());

				} else {
					AlertUtils.showToast(ActivityScLiveView.this, ActivityScLiveView.this.getText(R.string.tips_snapshot0).toString());
				}
			} else {

				AlertUtils.showToast(ActivityScLiveView.this, ActivityScLiveView.this.getText(R.string.tips_save1).toString());
			}
		}
	};

	public static final boolean isScreenLocked(final Context context) {
		// "keyguard" is the KeyguardManager service name. inKeyguardRestrictedInputMode is true
		// while the lock screen is up, and tick uses this to leave the live view.
		return ((KeyguardManager) context.getSystemService("keyguard")).inKeyguardRestrictedInputMode();
	}

	private static String getSnapshotFileName() {
		// Builds yyyyMMdd_HHmmss_millis.jpg. MONTH is zero-based, so an index of 2 becomes 3,
		// padded to "03". Only the millisecond part is not padded: 7 ms is written as "_7".
		String fileName = "";
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);

		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int millis = calendar.get(Calendar.MILLISECOND);

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(year);

		if (month < 10) {
			stringBuffer.append('0');
		}
		stringBuffer.append(month);

		if (date < 10) {
			stringBuffer.append('0');
		}
		stringBuffer.append(date);

		stringBuffer.append('_');

		if (hourOfDay < 10) {
			stringBuffer.append('0');
		}
		stringBuffer.append(hourOfDay);

		if (minute < 10) {
			stringBuffer.append('0');
		}
		stringBuffer.append(minute);

		if (second < 10) {
			stringBuffer.append('0');
		}
		stringBuffer.append(second).append("_").append(millis).append(".jpg");

		fileName = stringBuffer.toString();

		return fileName;
	}

	private static boolean isSdCardMounted() {
		// MEDIA_MOUNTED means external storage is present and writable.
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	private OnClickListener presetListener = new OnClickListener() {
		public void onClick(View view) {
			// The clicked view is stored so that the mode 2 submenus can open at the same anchor.
			// Modes other than 0, 1 and 2 show nothing.
			ActivityScLiveView.this.lastClickedView = view;
			if (ActivityMain.ptzPointMode == 0) {
				presetMenuFirst.showAt(view);
				ActivityScLiveView.this.presetMenuFirst.setAnimationStyle(4);
			} else if (ActivityMain.ptzPointMode == 1) {
				presetMenuFirst.showAt(view);
				ActivityScLiveView.this.presetMenuFirst.setAnimationStyle(4);
			} else if (ActivityMain.ptzPointMode == 2) {
				presetMenuRecord.showAt(view);
				ActivityScLiveView.this.presetMenuRecord.setAnimationStyle(4);
			}
		}
	};

	private OnClickListener doorOpenListener = new OnClickListener() {
		public void onClick(View view) {
			if (ActivityScLiveView.this.camera != null) {
				// Sends the door-open request only while a camera is held, and does nothing after
				// release.
				ActivityScLiveView.this.camera.openDoor();
			}
		}
	};

	private OnClickListener doorOpenNoPowerListener = new OnClickListener() {
		public void onClick(View view) {
			if (ActivityScLiveView.this.camera != null) {
				ActivityScLiveView.this.camera.openDoorWithoutPower();
			}
		}
	};

	private OnTouchListener intercomTouchListener = new OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			// On press, the intercom icon shows and the orientation is locked to portrait. In
			// polling mode a new Timer runs PollTask(true) after 30 ms and then every second,
			// until code 196, code 197, onPause or a release replaces it.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchHeld = true;

				if (ActivityScLiveView.this.camera != null) {
					ActivityScLiveView.this.intercomIcon.setVisibility(View.VISIBLE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (usePollingTimer) {
								if (timer != null) {
									timer.cancel();
								}
								timer = new Timer();
								timer.schedule(new PollTask(true), 30, 1 * (1000));
							} else {
								camera.startIntercom();
							}
						}
					}).start();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// On release, the orientation is unlocked and PollTask(false) takes over the
				// timer. It repeats the stop request each second until stopIntercom returns a
				// negative value or the timer is cancelled.
				touchHeld = false;

				if (ActivityScLiveView.this.camera != null) {
					ActivityScLiveView.this.intercomIcon.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (usePollingTimer) {
								if (timer != null) {
									timer.cancel();
									timer = null;
								}
								timer = new Timer();

								timer.schedule(new PollTask(false), 30, 1 * (1000));
							} else {
								camera.stopIntercom();
							}
						}
					}).start();
				}

				new CountDownTimer(500, 500) {
					public void onTick(long millisUntilFinished) {}

					public void onFinish() {
					}
				}.start();
			}
			// Returns false, so the button's own touch handling, such as its pressed state, still
			// runs.
			return false;
		}
	};

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same teardown as the hardware back key.
			ActivityScLiveView.this.releaseCamera();
			ActivityScLiveView.this.finish();
		}
	};

	/**
	 * Created at field initialisation, so it is bound to the looper of the thread that constructs
	 * the activity. That is why every case below can touch views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Message.getData returns an empty Bundle rather than null. So data is non-null only
			// for onData messages that carried bytes, and it is null for onProgress and onError
			// messages.
			byte[] data = null;
			Bundle bundle = msg.getData();

			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			// msg.what is the code passed to onProgress, onError or onData. For
			// the first two, arg1 and arg2 carry their w and h.
			switch (msg.what) {
				// PTZ direction feedback
				case 9: {
					// The first data byte is the direction, and showPtzArrow flashes the matching
					// arrow.
					ptzDirection = data[0];
					showPtzArrow();
				}
				break;

				case 101:
					// Needs at least 32 bytes for NetworkInfo2 to read from offset 0. A status of
					// 3 or more opens a dialog that cannot be dismissed by an outside touch, and
					// its OK button releases the camera without finishing the activity.
					if (data != null && data.length >= 32 && new NetworkInfo2(data, 0).getStatus() >= 3) {
						AlertDialog dialog = new AlertDialog.Builder(ActivityScLiveView.this)
								.setMessage(R.string.tips_connection_full)
								.setPositiveButton(R.string.btn_ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int whichButton) {
												ActivityScLiveView.this.releaseCamera();
											}
										}).create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
					break;

				case 5099:
					// Restarts the stream with the same mode, channel and playback time, refreshes
					// the status, and restarts audio if sound is on.
					camera.startLiveView(ActivityMain.liveViewMode, (byte) (ActivityScLiveView.this.channel), ActivityScLiveView.this.playbackTime);

					updateConnectionStatus(msg.what);
					if (soundOn) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								camera.startAudio();
							}
						}).start();
					}
					break;

				// screen locked
				case 6000:
					// Posted by tick once the screen is found locked. The camera is released and
					// the screen closed.
					ActivityScLiveView.this.releaseCamera();
					ActivityScLiveView.this.finish();
					break;

				case 196: {
					// Only in polling mode: the request timer stops, intercom audio starts, and
					// playback audio is stopped while sound is on.
					if (usePollingTimer) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						camera.startIntercomAudio();

						if (soundOn && camera != null) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									camera.stopAudio();
								}
							}).start();
						}

					}
					break;
				}

				case 197: {
					// Only in polling mode: this code just stops the request timer.
					if (usePollingTimer) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
					}
				}
				break;

				// a new frame arrived
				case 5212:
					// Posted once per frame by onImageLoaded. Each frame hides the offline overlay
					// and re-enables recording for cameras that support it.
					offlineLayout.setVisibility(View.GONE);

					if (camera != null && camera.supportsRecord()) {
						recordButton.setEnabled(true);
					}
					break;

				case 5213:
					// Passing 5213 to updateConnectionStatus forces its failure branch, whatever
					// the camera's connInfo is.
					offlineLayout.setVisibility(View.VISIBLE);
					updateConnectionStatus(msg.what);
					break;

				case 5002:
					if (ActivityScLiveView.this.connectStatusView != null) {
						// This text and those of the next three cases can be overwritten at once
						// by updateConnectionStatus, depending on camera.connInfo.
						connectStatusView.setText(getText(R.string.tips_no_network));
					}
					updateConnectionStatus(msg.what);
					break;

				case 5003:
					connectStatusView.setText(getText(R.string.info_connect_wrong_did));
					updateConnectionStatus(msg.what);
					break;

				case 5004:
					connectStatusView.setText(getText(R.string.info_connect_wrong_pwd));
					updateConnectionStatus(msg.what);
					break;

				case 5005:
					if (ActivityScLiveView.this.camera != null && camera.isPowerSavingMode()) {
						connectStatusView.setText(getText(R.string.info_power_saving_mode));
					} else {
						connectStatusView.setText(getText(R.string.info_connect_fail));
					}
					updateConnectionStatus(msg.what);
					break;

				case 5006: {
					P2PDevice device = (P2PDevice) msg.obj;
					// The device comes from msg.obj. A held intercom is stopped, and touchHeld is
					// cleared so it is not stopped again.
					if (device != null && touchHeld) {
						device.stopIntercom();
						touchHeld = false;
					}
					updateConnectionStatus(msg.what);
				}
				break;

				case 5111:
					// The resolution label is refreshed only once a non-zero size has arrived
					// through code 5112.
					connectionInfo = msg.arg1;
					connectionType = msg.arg2;

					if (videoWidth != 0 && videoHeight != 0) {
						String reso = String.format("%dX%d", videoWidth, videoHeight);
						if (resolutionView != null) {
							resolutionView.setText(reso);
						}
					}
					updateConnectionStatus(msg.what);
					break;

				case 5112:
					// Only the first report, while the size is still 0x0, and only a 1280x720 one,
					// resizes the view area. In portrait with screenWidth 1080 the height becomes
					// 1080 * 720 / 1280 = 607, truncated by integer division. In landscape the
					// width becomes 1080 * 1280 / 720 = 1920.
					if (videoWidth == 0 && videoHeight == 0 && msg.arg1 == 1280 && msg.arg2 == 720) {
						functionsLayout.getLayoutParams();

						ViewGroup.LayoutParams layoutParams = viewArea.getLayoutParams();

						if (ActivityMain.isPortrait(ActivityScLiveView.this)) {
							layoutParams.width = ActivityMain.screenWidth;
							layoutParams.height = layoutParams.width * msg.arg2 / msg.arg1;
						} else {  // landscape
							layoutParams.width = ActivityMain.screenWidth * msg.arg1 / msg.arg2;
							layoutParams.height = ActivityMain.screenWidth;
						}
						viewArea.setLayoutParams(layoutParams);
					}

					// For this code arg1 is the video width and arg2 the height, as passed through
					// onProgress.
					videoWidth = msg.arg1;
					videoHeight = msg.arg2;

					// The label is written for every non-zero size, so later size changes still
					// update the text without resizing the view.
					if (videoWidth != 0 && videoHeight != 0) {
						String reso = String.format("%dX%d", videoWidth, videoHeight);
						if (resolutionView != null) {
							resolutionView.setText(reso);
						}
					}
					break;

				case 5113:
					// arg2 is the camera's channel. Moving the spinner to it may fire
					// onItemSelected, which in liveViewMode 1 calls switchChannel.
					if (camera != null && camera.currentChannel != msg.arg2) {
						camera.currentChannel = msg.arg2;
						cameraSpinner.setSelection(msg.arg2);
					}
					break;

				//when Event Play, if record state change
				case 5114:
					// Outside liveViewMode 1 the message is ignored and recordState stays
					// unchanged.
					if (ActivityMain.liveViewMode != 1) {
						break;
					}

					recordState = msg.arg2;

					if (ActivityScLiveView.this.recordingNowLayout != null) {
						// State 0 hides the indicator. State 1 shows it when the camera has a
						// recording indicator, or otherwise when the camera reports that it is
						// recording. Any other state hides it.
						switch (msg.arg2) {
							case 0:
								recordingNowLayout.setVisibility(View.INVISIBLE);
								break;

							case 1:
								if (camera != null) {
									if (!camera.supportsRecordingIndicator()) {
										if (camera.isRecording()) {
											recordingNowLayout.setVisibility(View.VISIBLE);
										} else {
											recordingNowLayout.setVisibility(View.INVISIBLE);
										}
									} else {
										recordingNowLayout.setVisibility(View.VISIBLE);
									}
								}
								break;

							default:
								recordingNowLayout.setVisibility(View.INVISIBLE);
								break;
						}
					}
					break;

				default:
					break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Listen to image received. Update fps.
	 */
	@Override
	public void onImageLoaded(Bitmap bmp, Object obj) {
		// Counts the frame for fps, then posts code 5212 so the overlay and record button change
		// on the handler's thread.
		this.countFrame();
		this.messageHandler.obtainMessage(5212).sendToTarget();
	}

	/**
	 * Listen to IO Ctrl
	 */
	@Override
	public void onProgress(int codeInfo, Object camera, int w, int h) {
		DebugLog.verbose("LiveTest", "ActivityLiveView - onProgress, codeInfo = " + IoctrlCodeNames.codeToName(codeInfo));
		// codeInfo becomes msg.what, w and h become arg1 and arg2, and the camera becomes msg.obj.
		// onError takes the same path.
		this.messageHandler.obtainMessage(codeInfo, w, h, camera).sendToTarget();
	}

	/**
	 * Listen to IO Ctrl
	 */
	@Override
	public void onError(int codeInfo, Object camera, int w, int h) {
		DebugLog.verbose("LiveTest", "ActivityLiveView - onError, codeInfo = " + IoctrlCodeNames.codeToName(codeInfo));

		this.messageHandler.obtainMessage(codeInfo, w, h, camera).sendToTarget();
	}

	/**
	 * Listen to IO Ctrl
	 */
	@Override
	public void onData(int codeInfo, Object camera, byte[] data) {
		DebugLog.verbose("LiveTest", "ActivityLiveView - onData, codeInfo = " + IoctrlCodeNames.codeToName(codeInfo));

		// Byte data travels in the bundle under "data", which is the key handleMessage reads. A
		// null array sends no bundle.
		Message message = this.messageHandler.obtainMessage();
		message.what = codeInfo;
		message.obj = camera;

		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}

		this.messageHandler.sendMessage(message);
	}

	/**
	 * Listen to tick event
	 */
	@Override
	public void tick() {
		// Timer period for checking whether the screen is unlocked or not.
		final int DISPLAY_POLLING_INTERVAL = 2;

		// Every second tick, counting the extra calls from updateConnectionStatus, the fps is
		// recomputed and the lock screen is checked. For example, tickCount goes from 1 to 2 and
		// back to 0, then updateFps(2) runs.
		tickCount++;
		if (tickCount % DISPLAY_POLLING_INTERVAL == 0) {
			tickCount = 0;
			updateFps(DISPLAY_POLLING_INTERVAL);

			// Leave the live view once the screen is locked.
			if (isScreenLocked(this)) {
				// Sent as code 6000 with the camera as obj. The handler releases the camera and
				// finishes.
				Message message = messageHandler.obtainMessage();
				message.what = 6000;
				message.obj = camera;

				messageHandler.sendMessage(message);
			}
		}
	}

	protected String formatFps(long num) {
		final int FPS_PRECISION = 2;

		// num is fps times 100, and a point is put before its last two digits. For example, 1234
		// becomes "12.34", 56 becomes "0.56", and 7 becomes "0.07".
		StringBuffer sb = new StringBuffer(Long.toString(num));
		int length = sb.length();

		if (length > FPS_PRECISION) {
			sb.insert(length - FPS_PRECISION, '.');
		} else if (length == FPS_PRECISION) {
			sb.insert(0, "0.");
		} else {
			sb.insert(0, "0.0");
		}

		return sb.toString();
	}

	/**
	 * Update fps.
	 */
	public void updateFps(final long interval) {
		long frames = 0;

		// interval only guards against values of 0 or less. The rate itself comes from the frame
		// timestamps.
		if (interval <= 0)
			return;

		// The count is read and reset in one locked step, so frames counted by countFrame at the
		// same moment fall into either this window or the next.
		synchronized (this) {
			frames = frameCounter;
			frameCounter = 0;
		}

		// frames × 1e9 × 100 divided by the window in nanoseconds gives fps × 100. For example, 30
		// frames over 1.5e9 ns gives 2000, which becomes "20.00". With equal timestamps the value
		// is 0, which gives "0.00".
		this.fpsText = formatFps(lastFrameNanos != firstFrameNanos ? frames * 1000 * 1000 * 1000 * 100 / (lastFrameNanos - firstFrameNanos) : 0);
		this.fps = Float.valueOf(fpsText);
	}

	private long firstFrameNanos = 0;
	private long lastFrameNanos = 0;

	public synchronized void countFrame() {
		if (frameCounter == 0) {
			// The first frame after a reset starts a new timing window, and every frame moves the
			// window's end.
			firstFrameNanos = System.nanoTime();
		}

		lastFrameNanos = System.nanoTime();
		frameCounter++;
	}

	public void hidePtzArrows() {
		this.ptArrowUp.setVisibility(View.GONE);
		this.ptArrowDown.setVisibility(View.GONE);
		this.ptArrowLeft.setVisibility(View.GONE);
		this.ptArrowRight.setVisibility(View.GONE);
	}

	public void showPtzArrow() {
		// All arrows are hidden first, so only the direction of the latest report shows. Values
		// other than 1 to 4 show none.
		this.ptArrowUp.setVisibility(View.GONE);
		this.ptArrowDown.setVisibility(View.GONE);
		this.ptArrowLeft.setVisibility(View.GONE);
		this.ptArrowRight.setVisibility(View.GONE);

		if (this.ptzDirection == 1) { // up
			this.ptArrowUp.setVisibility(View.VISIBLE);
		} else if (this.ptzDirection == 2) { // down
			this.ptArrowDown.setVisibility(View.VISIBLE);
		} else if (this.ptzDirection == 3) { // left
			this.ptArrowLeft.setVisibility(View.VISIBLE);
		} else if (this.ptzDirection == 4) { // right
			this.ptArrowRight.setVisibility(View.VISIBLE);
		}
		// The arrow is hidden again after 300 ms.
		new CountDownTimer(3 * (100), 100) {
			public void onTick(long millisUntilFinished) {}

			public void onFinish() {
				ActivityScLiveView.this.hidePtzArrows();
			}
		}.start();
	}

	public void updateConnectionStatus(final int connectInfo) {
		String connectType = "";

		// Type 0 gives the direct label and type 1 the relay label. Any other type leaves the
		// label empty.
		if (this.connectionType == 0) {
			connectType = getText(R.string.Direct_Connection).toString();

		} else if (this.connectionType == 1) {
			connectType = getText(R.string.Relay_Connection).toString();
		}

		if (camera != null) {
			// The connected branch needs camera.connInfo outside 5003, 5004, 5005 and 5006, and an
			// argument other than 5213. It also calls tick, which advances the fps and lock-screen
			// counter.
			if (camera.connInfo != 5005 && camera.connInfo != 5006 && connectInfo != 5213 && camera.connInfo != 5003 && camera.connInfo != 5004) {
				tick();

				if (camera.connInfo == 5001) {
					connectStatusView.setText(R.string.info_connecting);
					connectStatusView.setTextColor(Color.BLACK);
				} else {
					connectStatusView.setText(R.string.info_connected);
					// 0xff04bc09 is an opaque ARGB colour for the connected text. connInfo 5001
					// shows the connecting text in black instead.
					connectStatusView.setTextColor(0xff04bc09);
				}

				String sessionInfoString = null;

				if (ActivityMain.showConnectFailInfo) {
					// Detailed info shows numbers, as in "<type>, N=2, 20.00FPS". Otherwise the
					// fps is replaced by a word: 0 to 5 gives Poor, above 5 up to 15 gives Normal,
					// and above 15 gives Good.
					sessionInfoString = String.format("%s, N=%d, %sFPS", connectType, connectionInfo, fpsText);
					sessionInfoView.setText(sessionInfoString);
				} else if (!ActivityMain.showConnectFailInfo) {
					if (fps >= 0 && fps <= 5) {
						this.fpsText = getText(R.string.Poor).toString();
					} else if (fps > 5 && fps <= 15) {
						this.fpsText = getText(R.string.Normal).toString();
					} else if (fps > 15) {
						this.fpsText = getText(R.string.Good).toString();
					}
					sessionInfoString = String.format("%s, N=%d, %s", connectType, connectionInfo, fpsText);
				}
				sessionInfoView.setText(sessionInfoString);

				this.snapshotButton.setEnabled(true);
				this.soundButton.setEnabled(true);
				this.recordButton.setEnabled(true);
				this.ptzZeroButton.setEnabled(true);
				this.intercomButton.setEnabled(true);
				this.cameraSpinner.setEnabled(true);

			} else {
				// The failure branch resets the labels to Unknown, disables the buttons except the
				// spinner, hides the intercom icon and the recording indicator, and shows the
				// offline overlay.
				if (camera.isPowerSavingMode()) {
					connectStatusView.setText(getText(R.string.info_power_saving_mode));
				} else {
					connectStatusView.setText(R.string.info_connect_fail);
				}
				connectStatusView.setTextColor(Color.RED);

				resolutionView.setText(getText(R.string.Unknown).toString());

				String sessionInfoString = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
				sessionInfoView.setText(sessionInfoString);

				this.snapshotButton.setEnabled(false);
				this.soundButton.setEnabled(false);
				this.recordButton.setEnabled(false);
				this.ptzZeroButton.setEnabled(false);
				this.intercomButton.setEnabled(false);

				this.intercomIcon.setVisibility(View.GONE);

				this.offlineLayout.setVisibility(View.VISIBLE);
				this.recordingNowLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean saveBitmap(String filePath, Bitmap bmp) {
		// A null or empty path returns false without touching the bitmap.
		if (filePath != null && filePath.length() > 0) {
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(filePath);
				// JPEG at quality 80. flush and close both happen before true is returned, so true
				// means the stream closed without error.
				bmp.compress(CompressFormat.JPEG, 80, outputStream);

				outputStream.flush();
				outputStream.close();

				return true;

			} catch (Exception e) {
				// Any exception from opening, compressing or writing closes the stream if it was
				// opened and returns false.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				return false;

			}
		} else {
			return false;
		}
	}

	/**
	 * Repeats the intercom start or stop request every second.
	 */
	public class PollTask extends TimerTask {
		/**
		 * Chosen per press or release: true repeats the intercom request, and false repeats the
		 * stop.
		 */
		boolean speaking;

		PollTask(boolean speaking) {
			this.speaking = speaking;
		}

		@Override
		public void run() {
			// Requests the intercom on every timer run until the timer is cancelled.
			if (speaking) {
				ActivityScLiveView.this.camera.requestIntercom();
			} else {
				// A negative result from stopIntercom cancels this task and clears the shared
				// timer. Otherwise the stop is tried again after one second.
				if (ActivityScLiveView.this.camera.stopIntercom() < 0) {
					cancel();
					ActivityScLiveView.this.timer = null;
				}
				// Runs on every stop poll, so while sound is on each repeat starts playback audio
				// again on a new thread.
				if (ActivityScLiveView.this.soundOn && ActivityScLiveView.this.camera != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							ActivityScLiveView.this.camera.startAudio();
						}
					}).start();
				}
			}
		}
	}
}
