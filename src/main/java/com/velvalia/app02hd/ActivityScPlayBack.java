/*
 * Shows one recorded camera event, a photo or a video clip, after getting it as a local file by
 * one of three routes picked by the "type" extra: asking the device to save it (1), downloading it
 * from a bound cloud drive (2), or opening a path handed in directly (3). Device and cloud
 * callbacks are repackaged as Messages for the handler, so status text, the progress dialog and
 * playback state are changed only on the thread that created the handler. Once the file exists,
 * onDownloadComplete shows it in the ImageView or plays it in the VideoView, and resizes both
 * views to the media's aspect ratio. A one-second ticker, started in onResume and stopped in
 * onPause, recomputes the frame rate, closes the screen when the keyguard locks and advances the
 * shown playback time. onDestroy deletes the file unless type is 3 by then.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;

import com.zenrelin.cloud.CloudService;
import com.zenrelin.cloud.DriveListener;
import com.zenrelin.cloud.MediaType2;
import com.zenrelin.cloud.RemoteEntry;
import com.zenrelin.cloud.RemoteFile;

import app.device.protocol.DateUtil;
import app.device.protocol.PlaybackPacket;
import app.device.protocol.StorageInfo;

import app.camera.DataCallback;
import app.camera.DeviceManager;
import app.camera.ImageCallback;
import app.camera.P2PDevice;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityScPlayBack extends TopActivityGuard implements ImageCallback, DataCallback, RepeatingTask.TickListener, DriveListener {

	private static final String TAG = "JswPlayback";
	private AudioManager audioManager;
	private LinearLayout liveViewArea = null;
	private LinearLayout camera_info_set, linear_functions;
	private RelativeLayout parentLayout = null;
	private TextView cameraName = null, playState = null, playResolution = null, playFrameRate = null;
	private Button btn_playback = null, btn_soundOnOff = null, btn_download = null;
	private boolean muted = false;
	/**
	 * Index into DeviceManager taken from the intent; it stays -1 until onCreate reads it, and
	 * requestSave does nothing while it is negative.
	 */
	private int mDeviceIndex = -1;
	/**
	 * Set from arg2 of message 5111; refreshStatus labels 0 as direct and 1 as relay, and any
	 * other value leaves the connection label empty.
	 */
	private int netInfo = -1;
	private int playFrameCount = 0;
	private int videoWidth = 0, videoHeight = 0;
	private String frameRate = "0.00";
	/**
	 * Milliseconds shown after the "playing" text; it starts at 0 and each 6001 message adds 1000.
	 */
	private long PlayBackTime = 0L;
	/**
	 * Set by message 5211 and read in tick; volatile so a write by one thread is seen by tick
	 * whatever thread runs it.
	 */
	private volatile boolean onPlayFinish = false;
	/**
	 * Parsed back from frameRate in updateFps, e.g. "5.00" gives 5.0. refreshStatus sorts it into
	 * 0–5, 6–15 and 16 and up; a value such as 5.5 or 15.5 fits no range and leaves the texts as
	 * they were.
	 */
	public float sessionInfo_FrameRate = 0.0f;
	private ImageView imageView = null;
	private VideoView videoView = null;
	private String url = "";
	private long startTime = 0L;
	private CloudService downloader = null;
	private String driveBinding = "";
	private P2PDevice camera = null;
	/**
	 * Local file being shown; onDestroy deletes it unless type is 3.
	 */
	private String filePath = "";
	private boolean videoPaused = false;
	private boolean videoFinished = false;
	private boolean videoPlayable = true;
	/**
	 * Chooses the route in onCreate (1 device save, 2 cloud download, 3 given path); the download
	 * button switches it to 3 so the file is kept.
	 */
	private int type = -1;
	private int eventType = 0;
	private int photoNumber = 0;
	/**
	 * Height divided by width of the media; 0.75 gives a 4:3 box until the camera's ratio or the
	 * loaded file's own size replaces it.
	 */
	private float videoRatio = 0.75f;
	private int displayMode = 1;

	private RelativeLayout actionBarLayout;
	private TextView actionBarTitle;
	private LinearLayout pb_error = null;


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations lead to the same call, because applyOrientationLayout reads the
		// orientation again itself; any other orientation value changes nothing.
		int ori = getResources().getConfiguration().orientation;
		if(ori == Configuration.ORIENTATION_LANDSCAPE) {
			
			applyOrientationLayout();
			
		} else if(ori == Configuration.ORIENTATION_PORTRAIT) {

			applyOrientationLayout();
			
		}
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {

		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// Volume keys return true for both press and release so the default handler never adjusts
		// volume a second time; only the press changes the music stream. Back calls onBackPressed
		// on press and still passes the event on to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				if (audioManager != null) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
				}
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				if (audioManager != null) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
				}
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				onBackPressed();
			}
			break;
		}

		return super.dispatchKeyEvent(event);
	
    }
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display on for the whole playback, so a long clip does not let the screen
		// sleep.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Vitamio.initialize(getApplicationContext());
		// Without the player library nothing else is set up: no layout, listeners or audio
		// manager, and onResume then skips starting the ticker.
		if (!Vitamio.isInitialized(getApplicationContext())) {
			return;
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The dialog opens before any route starts, so each route must end in dismissProgress,
		// either on completion, on failure, through the cancel button or by a handler case.
		showLoading();
		Bundle extras = getIntent().getExtras();
		url = extras.getString("url");
		startTime = extras.getLong("time");
		mDeviceIndex = extras.getInt("index");
		eventType=extras.getByte("eventType",(byte)0);
		photoNumber=extras.getInt("photoNumber",0);
		type=extras.getInt("type",-1);
		driveBinding=extras.getString("bindingDrive");
		// May be null when no device sits at the index; videoRatio then keeps its default.
		camera = (P2PDevice) DeviceManager.getCameraAt(mDeviceIndex);
		Log.d(TAG, "Device Index" + mDeviceIndex);

		if(camera!=null){
			videoRatio = camera.getVideoAspectRatio();
		}
		// Layout must come before showStartTime and setMuted, which write to views that initLayout
		// looks up.
		initLayout(displayMode);
		showStartTime(startTime);
		setMuted(muted);

		// A type other than 1, 2 or 3 starts no transfer and leaves the progress dialog open.
		switch (type){
			case 1:
				requestSave(eventType,photoNumber);
				break;
			case 2:
				prepareFile();
				break;
			case 3:
				filePath=extras.getString("filePath");
				onDownloadComplete(filePath);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Type 3 files belong to the caller or were kept by the download button; all others were
		// fetched only for viewing. An empty filePath makes delete return false.
		if(type!=3){
			boolean success=new File(filePath).delete();
			Log.d("playback","onDestroy, delete ["+filePath+"] successful="+success);
		}
		if(camera!=null){
			camera.removeStateListener(this);
			camera.removeDataListener(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {

		if (audioManager != null) {
			// The mute acts on the device's music stream, so it is lifted whenever the screen
			// leaves the foreground; onResume applies the user's choice again.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
		ticker.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// audioManager is null only when onCreate returned early, so the ticker is started only on
		// a fully built screen.
		if (audioManager != null) {
			setMuted(muted);
			ticker.start(1000);
		}
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

	/**
	 * Synchronized and nulls the field, so calling it twice, or from the cancel button and a
	 * handler case, dismisses once.
	 */
	private synchronized void dismissProgress(){
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	private void togglePlayback(){
		// The finished state wins over paused: a completed clip is rewound to 0 and played again
		// rather than resumed.
		if(videoFinished){
			Log.d(TAG, "Replay file="+filePath);
			videoFinished = false;
			videoView.seekTo(0);
			videoView.start();
			btn_playback.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_pause, 0, 0);
			btn_playback.setText(R.string.pause);
		}else if (videoPaused) {

			Log.d(TAG, "Video Resume");
			videoPaused = false;
			videoView.start();
			btn_playback.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_pause, 0, 0);
			btn_playback.setText(R.string.pause);
		} else {
			Log.d(TAG, "Video Pause");
			videoPaused = true;
			videoView.pause();
			btn_playback.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_play, 0, 0);
			btn_playback.setText(R.string.play);
		}
	}

	private View.OnClickListener btn_pauseClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			togglePlayback();
		}
	};

	private View.OnClickListener btn_soundClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			muted = !muted;
			setMuted(muted);
		}
	};

	private View.OnClickListener btn_downloadOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing is copied here; the file already sits in the device's SD or download folder,
			// and switching type to 3 only stops onDestroy from deleting it. The toast shows the
			// folder with the external storage root removed; once type is 3 the button does
			// nothing.
			if(type!=3){
				String path="";
				if(camera!=null){
					path=type==1?camera.getSdDir():camera.getDownloadDir();
					path=path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(),"");
				}
				type=3;
				Toast.makeText(ActivityScPlayBack.this,getText(R.string.playback_download_success)+path,Toast.LENGTH_SHORT).show();
			}

		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Only messages built by onData carry a "data" array; for the others data stays null.
			Bundle bundle = msg.getData();
			byte[] data = null;
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			int cmd = msg.what;
			switch (cmd) {
			// 5002 and 5005 only change the status text, then let refreshStatus set the info line
			// and button state.
			case 5002:
				if (playState != null) {
					playState.setText(getText(R.string.tips_no_network));
				}
				refreshStatus();
				break;
			case 5005:
				if (playState != null) {
					playState.setText(getText(R.string.info_connect_fail));
				}
				refreshStatus();
				break;
			// Resets resolution and rate to Unknown, but only when the views exist.
			case 5006: {
				P2PDevice mCamera = (P2PDevice) msg.obj;
				if (playState != null) {
					playState.setText(getText(R.string.info_session_closed));
					playResolution.setText(getText(R.string.Unknown).toString());

					String aaa = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
					playFrameRate.setText(aaa);

					refreshStatus();
				}
				break;
			}

			// arg1 is the frame count and arg2 the connection kind, both shown later by
			// refreshStatus.
			case 5111:

				playFrameCount = msg.arg1;
				netInfo = msg.arg2;

				if (videoWidth != 0 && videoHeight != 0) {
					String tmp = String.format("%dX%d", videoWidth, videoHeight);
					if (playResolution != null) {
						playResolution.setText(tmp);
					}
				}

				refreshStatus();
				break;
			case 5112:
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;

				if (videoWidth != 0 && videoHeight != 0) {
					String tmp = String.format("%dX%d", videoWidth, videoHeight);
					if (playResolution != null) {
						playResolution.setText(tmp);
					}
				}

				break;
			// Copies the index that arrives in arg2 into the device object.
			case 5113:
				if (camera != null) {
					if (camera.cameraIndex != msg.arg2)
						camera.cameraIndex = msg.arg2;
				}
				break;

			case 5211: {

				onPlayFinish = true;
				// Shows the end text, stops the time counter through videoPlayable, and closes the
				// screen, except when liveViewMode is 1; the time is added only while
				// ActivityMain.isBusy is false.
				if (ActivityMain.liveViewMode != 1) {
					String timeStr="";
					if(!ActivityMain.isBusy){
						timeStr=ActivityScEventListSD.formatEventTime(PlayBackTime);
					}
					String aaa = String.format("%s, %s",getText(R.string.playback_play_end),timeStr);
					playState.setText(aaa);
					videoPlayable = false;

					Toast.makeText(ActivityScPlayBack.this,
							getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
					finish();
				}

				break;
			}

			case 5213:
				pb_error.setVisibility(View.VISIBLE);

				refreshStatus();
				break;

			case 5215:

				dismissProgress();
				Toast.makeText(ActivityScPlayBack.this,
						R.string.tips_playback_timeout, Toast.LENGTH_SHORT).show();
				break;

			case 8: {
				// StorageInfo needs at least 12 bytes; shorter or missing data is ignored. Each
				// record id below either updates the status, updates the progress bar, disables
				// playback with an error text, or finishes the save.
				if(data!=null&&data.length>=12){
					StorageInfo info=new StorageInfo(data, 0);
					if(info.getRecordId()==1){
						String timeStr="";
						if(!ActivityMain.isBusy){
							timeStr=ActivityScEventListSD.formatEventTime(PlayBackTime);
						}
						String aaa=String.format("%s, %s",getText(R.string.playback_paused),timeStr);
						playState.setText(aaa);
					}else if(info.getRecordId()==2){
						if(!ActivityMain.isBusy){
							playState.setText(String.format("%s, %s", getText(R.string.playback_playing), ActivityScEventListSD.formatEventTime(PlayBackTime)));
						}
					}else if(info.getRecordId()==4){
						if(camera!=null){
							camera.setPlaybackStopped(true);
						}
					}else if(info.getRecordId()==0x0F){
						// Record 0x0F reports save progress, and the value from getType goes
						// straight to the dialog bar.
						if(progressDialog!=null){
							progressDialog.setProgress(info.getType());
						}
					}else if(info.getRecordId()==0xF0){
						videoPlayable=false;
						if(btn_playback!=null){
							btn_playback.setEnabled(false);
						}
						if(btn_soundOnOff!=null){
							btn_soundOnOff.setEnabled(false);
						}
						playState.setText(getText(R.string.playback_void_file));
					}else if(info.getRecordId()==0xF1){
						videoPlayable=false;
						if(btn_playback!=null){
							btn_playback.setEnabled(false);
						}
						if(btn_soundOnOff!=null){
							btn_soundOnOff.setEnabled(false);
						}
						playState.setText(getText(R.string.tips_connection_full));
						playState.setTextColor(Color.RED);
						AlertDialog.Builder builder=new AlertDialog.Builder(ActivityScPlayBack.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setMessage(R.string.tips_connection_full);
						builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
					}else if(info.getRecordId()==0xFF){
						videoPlayable=false;
						if(btn_playback!=null){
							btn_playback.setEnabled(false);
						}
						if(btn_soundOnOff!=null){
							btn_soundOnOff.setEnabled(false);
						}
						playState.setText(getText(R.string.playback_unknow_error));
					}else if(info.getRecordId()==0x14){
						// Record 0x14 ends route 1: the saved file's path comes from the device,
						// listeners are removed so no further device messages arrive, and the file
						// is then shown as if downloaded.
						filePath=camera.getPlaybackPath(startTime,eventType,photoNumber);
						camera.removeStateListener(ActivityScPlayBack.this);
						camera.removeDataListener(ActivityScPlayBack.this);
						onDownloadComplete(filePath);
					}
				}
				break;
			}
			case 1:
			case 173: {
				// download port, little-endian in bytes 1..2
				int port=(data[2]&0xFF)<<8|(data[1]&0xFF);
				if (port <= 0) {
					dismissProgress();
					AlertUtils.showToast(ActivityScPlayBack.this, getText(R.string.playback_fail).toString());
				} else {
					final int port_temp=port;
					// The three device calls run on a new thread, away from the handler's thread:
					// clear channel 10, send command 173 with eventType, then start the transfer
					// on the reported port.
					Thread thread=new Thread(){
						@Override
						public void run() {
							camera.clearChannel(10);
							camera.sendCtrlWithParam(173,eventType);
							camera.startZenreLinDownload(mDeviceIndex, startTime, eventType, port_temp,photoNumber);
						}
					};
					thread.start();
				}
				break;
			}
				
			// Sent by tick when the keyguard is locked.
			case 6000:

				
				ActivityScPlayBack.this.finish();
				break;
			case 6001:
				// Sent by tick once a second, so each message adds one second.
				PlayBackTime += 1000;
				if (!ActivityMain.isBusy) {
					playState.setText(String.format("%s, %s", getText(R.string.playback_playing), ActivityScEventListSD.formatEventTime(PlayBackTime)));
				}

				break;

			default:
				break;
			}
		}
	};

	private void prepareFile(){
		// The cloud service is bound to the drive named in the intent; it reports back through
		// this activity's DriveListener methods.
		downloader= com.zenrelin.cloud.CloudServiceFactory.create(this,driveBinding,"","");
		downloader.setListener(this);
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		// The remote name is "photo_" or "video_" plus the start time in the compact format of the
		// default time zone.
		SimpleDateFormat dateFormat=new SimpleDateFormat(DateUtil.COMPACT_FORMAT, Locale.US);
		dateFormat.setTimeZone(TimeZone.getDefault());
		RemoteFile remoteFile;
		if(eventType==1){
			remoteFile=new RemoteFile("photo_"+dateFormat.format(calendar.getTime()),"",url,"", MediaType2.IMAGE);
		}else{
			remoteFile=new RemoteFile("video_"+dateFormat.format(calendar.getTime()),"",url,"", MediaType2.VIDEO);
		}
		File file = new File(camera.getDownloadDir());
		// mkdir makes only the last folder level, and a SecurityException returns with the dialog
		// still showing.
		if(!file.exists()){
			try {
				file.mkdir();
			} catch (SecurityException e) {
				return;
			}
		}
		// Example: a photo with photoNumber 2 gets "-2.jpg"; any other eventType gets ".mp4".
		String suffix=eventType==1?"-"+photoNumber+".jpg":".mp4";
		filePath=camera.getDownloadDir()+"/"+remoteFile.getName()+suffix;
		downloader.downloadFile(filePath,remoteFile);
		Log.d(TAG,"Url =   "+ url);
	}
	/**
	 * Used after the user cancels the transfer: the dialog is closed and the play, sound and
	 * download buttons are hidden, so no control works on a missing file.
	 */
	private void hideControls(){
		dismissProgress();
		if(btn_playback!=null){
			btn_playback.setVisibility(View.GONE);
		}
		if(btn_soundOnOff!=null){
			btn_soundOnOff.setVisibility(View.GONE);
		}
		if(btn_download!=null){
			btn_download.setVisibility(View.GONE);
		}
	}
	private void applyOrientationLayout() {

		// Portrait keeps the title bar and info panels and fits the video to full width, e.g. 1080
		// × 0.75 gives 810 high. Landscape goes full screen, hides them and uses a black
		// background.
		if(ActivityMain.isPortrait(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			actionBarLayout.setVisibility(View.VISIBLE);
			camera_info_set.setVisibility(View.VISIBLE);
			linear_functions.setVisibility(View.VISIBLE);
			parentLayout.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
			int displayWidth = ActivityMain.fullWidth;
			int displayHeight = (int)(displayWidth*videoRatio);
			resizeViews(displayWidth, displayHeight);

		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			actionBarLayout.setVisibility(View.GONE);
			camera_info_set.setVisibility(View.GONE);
			linear_functions.setVisibility(View.GONE);

			parentLayout.setBackgroundColor(Color.BLACK);
			// Landscape passes the arguments in the opposite order from portrait:
			// ActivityMain.screenHeight becomes the width.
			resizeViews(ActivityMain.screenHeight, ActivityMain.screenWidth);
		}

		String title = String.format("%s(%s)", getText(R.string.app_name).toString(), getText(R.string.liveview_type_playback).toString());
		actionBarTitle.setText(title);
		// The sound button is hidden in either orientation, so muting is reached only through the
		// saved state applied by setMuted.
		btn_soundOnOff.setVisibility(View.GONE);

		if(camera != null){
			cameraName.setText(camera.getName());
		}
	}

	private ProgressDialog progressDialog=null;
	/**
	 * Replaces any open dialog so only one is shown. It cannot be dismissed with back; the cancel
	 * button stops the device download and calls hideControls.
	 */
	private void showLoading(){
		dismissProgress();
		progressDialog = new ProgressDialog(ActivityScPlayBack.this, android.R.style.Theme_Holo_Light_Dialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A null format hides the "current/max" numbers and leaves only the bar.
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.setButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				camera.stopDownload2(true);
				hideControls();
			}
		});
		progressDialog.setMessage(getResources().getString(R.string.tips_waiting));
		progressDialog.show();
		TextView message=(TextView) progressDialog.findViewById(android.R.id.message);
		if(message!=null){
			message.setGravity(Gravity.CENTER);
		}
		
	}
	/**
	 * Builds the status lines from netInfo, playFrameCount and sessionInfo_FrameRate, unless the
	 * device's getNetInfo is 5005, 5006 or 5213; for those it shows Unknown and disables the
	 * buttons.
	 */
	public void refreshStatus() {
		String Connection = "";
		if (netInfo == 0) {
			Connection = getText(R.string.Direct_Connection).toString();
		}
		else if (netInfo == 1) {
			Connection = getText(R.string.Relay_Connection).toString();
		}

		if (camera != null) {
			
			int state = camera.getNetInfo;
			if (state != 5005 && state != 5006 && state != 5213) {

			    if (sessionInfo_FrameRate >= 0 && sessionInfo_FrameRate <= 5) {

					playState.setText(R.string.info_connecting);
				} else if (sessionInfo_FrameRate >= 6 && sessionInfo_FrameRate <= 15) {

					String timeStr = ActivityScEventListSD.formatEventTime(PlayBackTime);

					String aaa = String.format("%s, %s", getText(R.string.playback_playing), timeStr);

					playState.setText(aaa);

				} else if (sessionInfo_FrameRate >= 16) {

					String timeStr = ActivityScEventListSD.formatEventTime(PlayBackTime);

					String aaa = String.format("%s, %s", getText(R.string.playback_playing), timeStr);

					playState.setText(aaa);
				}

				// With showConnectFailInfo the numeric rate is shown; otherwise frameRate is
				// replaced by the word Poor, Normal or Good, and updateFps writes a number back at
				// the next even tick.
				if (ActivityMain.showConnectFailInfo) {

					String aaa = String.format("%s, N=%d, %sFPS", Connection, playFrameCount, frameRate);
			    	if (playFrameRate != null) {
			    		playFrameRate.setText(aaa);
			    	} 
			    } else {
			    	if (sessionInfo_FrameRate >=0 && sessionInfo_FrameRate <= 5) {
			    		frameRate = getText(R.string.Poor).toString();
			    	} else if (sessionInfo_FrameRate >= 6 && sessionInfo_FrameRate <= 15) {
			    		frameRate = getText(R.string.Normal).toString();
			    	} else if (sessionInfo_FrameRate >= 16) {
			    		frameRate = getText(R.string.Good).toString();
			    	}
					

					String aaa = String.format("%s, N=%d, %s", Connection, playFrameCount, frameRate);
					
			    	playFrameRate.setText(aaa);
				}
				
				btn_playback.setEnabled(true);
	            btn_soundOnOff.setEnabled(true);
            
			} else {
				playResolution.setText(getText(R.string.Unknown).toString());

				String aaa = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
				playFrameRate.setText(aaa);
				
				btn_playback.setEnabled(false);
	            btn_soundOnOff.setEnabled(false);
			}
		}
	}

	/**
	 * Synchronized on the activity, the same lock updateFps reads and resets the tally under.
	 */
	public synchronized void countFrame() {
		frameTally++;
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, Object arg1) {
		countFrame();
	}

	/**
	 * onError and onProgress both hand their values to the handler unchanged, with what as the
	 * message code and sender as obj.
	 */
	@Override
	public void onError(int what, Object sender, int arg1, int arg2) {
		Message message = handler.obtainMessage();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = sender;
		handler.sendMessage(message);
	}

	@Override
	public void onProgress(int what, Object sender, int arg1, int arg2) {
		Message message = handler.obtainMessage();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = sender;
		handler.sendMessage(message);
	}

	private void sendSaveRequest(int eventType,int photoNumber) {
		// The save request is sent only while external storage is mounted; otherwise the user gets
		// a toast and no reply ever closes the dialog.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			byte[] bytes= PlaybackPacket.build(mDeviceIndex,startTime,eventType,photoNumber);
			camera.sendRawCommand(188,bytes);
		}else{
			Toast.makeText(this,R.string.tips_save1,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the literal "Playing " and the start time in green, before any device or file status
	 * replaces it.
	 */
	private void showStartTime(long startTime) {
		playState.setText("Playing "+ DateUtil.formatLocalPattern(startTime,"yyyy-MM-dd HH:mm:ss"));
		playState.setTextColor(Color.GREEN);
	}

	private int tickCount = 0;
	/** Ticks once a second while the screen is shown: fps, the lock check and the playback time. */
	private final RepeatingTask ticker = new RepeatingTask(this);

	/**
	 * Frame rate and lock check run on every second tick and cover a 2-second window. The time
	 * counter runs each tick, only in liveViewMode 2 and until play ends or the file is marked
	 * unplayable.
	 */
	@Override
	public void tick() {

		tickCount++;
		if(tickCount%2==0){
			tickCount=0;
			updateFps(2);

			if (ActivityScPlayBack.isKeyguardLocked(this)) {
				Message message=handler.obtainMessage();
				message.what=6000;
				message.obj=camera;
				handler.sendMessage(message);
			}
		}
		if (ActivityMain.liveViewMode == 2) {
			if (!onPlayFinish && videoPlayable) {

				Message message=handler.obtainMessage();
				message.what=6001;
				message.obj=camera;
				handler.sendMessage(message);
			}
		}
	}

	private int frameTally = 0;
	public void updateFps(long seconds) {
		
    	long num = 0;
    	
    	// A zero or negative window would divide by zero, so it is skipped.
    	if (seconds <= 0) {
    		return;
    	}
    	
    	synchronized (this) {
    		// The tally is read and reset under the same lock that countFrame increments
    		// it with, so no frame is counted twice or lost. Example: 10 frames over 2 seconds
    		// gives 10*100/2 = 500, which formatFps turns into "5.00".
    		num = (frameTally * 100 / seconds);
    		frameTally = 0;
		}
        
        frameRate = formatFps(num);
        sessionInfo_FrameRate = Float.valueOf(frameRate).floatValue();
    }

	/**
	 * Treats the value as hundredths: 500 gives "5.00", 45 gives "0.45", 7 gives "0.07" and 0
	 * gives "0.00".
	 */
	protected String formatFps(long fps) {

		StringBuffer sb = new StringBuffer(Long.toString(fps));
		int length = sb.length();
		if (length > 2)
			sb.insert(length - 2, '.');
		else if (length == 2)
			sb.insert(0, "0.");
		else
			sb.insert(0, "0.0");
		return sb.toString();
	}

	@Override
	public void onData(int what, Object sender, byte[] data) {
		Message message = handler.obtainMessage();
		message.what = what;
		message.obj = sender;
		// The array travels under the "data" key that handleMessage reads back; with null data no
		// bundle is set.
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		handler.sendMessage(message);
	}

	private void initLayout(int mode) {

		setContentView(R.layout.scplayback);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		parentLayout = (RelativeLayout) this.findViewById(R.id.relaoutViewParent);

		liveViewArea = (LinearLayout) this.findViewById(R.id.linoutViewArea);
		pb_error = (LinearLayout)findViewById(R.id.linoutOffline);
		linear_functions = (LinearLayout) this.findViewById(R.id.linoutFunctionsSet);

		cameraName = (TextView) findViewById(R.id.txvCameraName);
		playState = (TextView) findViewById(R.id.txvConnectStatus);
		playResolution = (TextView) findViewById(R.id.txvReso);
		playFrameRate = (TextView) findViewById(R.id.txvSessionInfo);

		btn_soundOnOff = (Button) this.findViewById(R.id.btnSound);

		videoView = (VideoView) this.findViewById(R.id.videoView);
		this.imageView = (ImageView) findViewById(R.id.imageView);

		btn_playback = (Button) this.findViewById(R.id.btnPause);
		btn_download = (Button) this.findViewById(R.id.btnDownload);

		actionBarLayout = (RelativeLayout)findViewById(R.id.actionBarLayout);
		actionBarTitle = (TextView)findViewById(R.id.actionBarTitle);
		
		findViewById(R.id.actionBarBtnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		camera_info_set = (LinearLayout) this.findViewById(R.id.linoutCameraInfoSet);
		btn_soundOnOff.setOnClickListener(btn_soundClick);
		btn_playback.setOnClickListener(btn_pauseClick);
		btn_download.setOnClickListener(btn_downloadOnClick);
		// The download button starts hidden and nothing in this class shows it again.
		btn_download.setVisibility(View.GONE);


		// Called last, because it uses every view looked up above.
		applyOrientationLayout();
	}

	/**
	 * audioManager must be set, so this runs only after onCreate got past the library check.
	 */
	private void setMuted(boolean mute){
		if (mute) {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
			btn_soundOnOff.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.btn_selor_sound_off));
			btn_soundOnOff.setText(R.string.unmute);
		} else {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
			btn_soundOnOff.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.btn_selor_sound_on));
			btn_soundOnOff
					.setText(R.string.mute);
		}
	}

	private MediaPlayer.OnCompletionListener completionListener=new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG,"Play finish ");
			// Makes the next press of the play button replay from the start; the button change is
			// posted to the UI thread.
			videoFinished=true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btn_playback.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_play, 0, 0);
					btn_playback.setText(R.string.play);
				}
			});
		}
	};

	@Override
	public void onDownloadComplete(final String mFileName) {
		Log.d("JswPlaybck", "Filename="+mFileName);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int height=0;
				int width=0;
				// A photo goes to the ImageView and hides the video and play button; a video plays
				// in the VideoView and hides the ImageView.
				if(eventType==1){
					Bitmap bitmap=BitmapFactory.decodeFile(mFileName);
					if(bitmap!=null){
						height=bitmap.getHeight();
						width=bitmap.getWidth();
					}
					imageView.setImageBitmap(bitmap);
					videoView.setVisibility(View.GONE);
					btn_playback.setVisibility(View.GONE);
				}else{
					MediaMetadataRetriever metadataRetriever=new MediaMetadataRetriever();
					try {
						metadataRetriever.setDataSource(mFileName);
						Bitmap bitmap=metadataRetriever.getFrameAtTime();
						// The first frame gives the clip's size; if reading it fails, width is set
						// to 0 so the ratio is left unchanged, but playback is still tried.
						height=bitmap.getHeight();
						width=bitmap.getWidth();
					} catch (Exception e) {
						e.printStackTrace();
						width=0;
					}
					videoView.setVideoPath(mFileName);
					videoView.setOnCompletionListener(completionListener);
					videoView.start();
					imageView.setVisibility(View.GONE);
				}
				// Example: a 1280 × 720 file gives 0.5625, and at a full width of 1080 the view
				// becomes 607 high. Only portrait is resized here; landscape keeps the screen
				// size.
				if(height!=0&&width!=0){
					videoRatio=(float)height/width;
					if(ActivityMain.isPortrait(ActivityScPlayBack.this)){
						int displayWidth = ActivityMain.fullWidth;
						int displayHeight = (int)(displayWidth*videoRatio);
						resizeViews(displayWidth, displayHeight);
					}
				}
				dismissProgress();
			}
		});
	}

	@Override
	public void onDownloadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
			}
		});
	}

	public static final boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return  keyguardManager.inKeyguardRestrictedInputMode();
	}

	@Override
	public void onFilesLoaded(List<RemoteFile> remoteFileList) {

	}

	@Override
	public void onFoldersLoaded(List<RemoteEntry> remoteEntryList) {

	}

	@Override
	public void onTokenRefreshed() {

	}

	@Override
	public void onTokenFailed() {

	}

	@Override
	public void onProgress(int seconds) {
		if(progressDialog!=null){
			progressDialog.setProgress(seconds);
		}
	}

	@Override
	public void onFilesFailed() {

	}

	@Override
	public void onFoldersFailed() {

	}

	/**
	 * The container, the video view and the image view all get the same size, so whichever one is
	 * visible fills the same box.
	 */
	private void resizeViews(int displayWidth, int displayHeight){

		ViewGroup.LayoutParams videoAreaParams = liveViewArea.getLayoutParams();
		videoAreaParams.width = displayWidth;
		videoAreaParams.height = displayHeight;
		liveViewArea.setLayoutParams(videoAreaParams);

		ViewGroup.LayoutParams videoViewParams = videoView.getLayoutParams();
		videoViewParams.width = displayWidth;
		videoViewParams.height = displayHeight;
		videoView.setLayoutParams(videoViewParams);

		ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();
		imageViewParams.width = displayWidth;
		imageViewParams.height = displayHeight;
		imageView.setLayoutParams(imageViewParams);
	}

	private void requestSave(int eventType,int photoNumber){
		if(mDeviceIndex>=0){
			// Listeners are added before the request so the replies reach the handler; on the
			// early return they stay until onDestroy removes them.
			camera.addStateListener(this);
			camera.addDataListener(this);

			if (!camera.isOtherDevMode()) {
				Toast.makeText(this,getText(R.string.playback_download_fail),Toast.LENGTH_SHORT).show();
				return;
			}
			sendSaveRequest(eventType,photoNumber);
		}
	}
}
