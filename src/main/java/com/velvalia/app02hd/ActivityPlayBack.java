/*
 * Plays back a recording from one camera session, chosen by an index in the starting intent.
 * Playback starts in onResume and is torn down through stopPlayback on pause, the Back key, the
 * back button, end of play, screen lock or a dialog. The session reports progress, errors and data
 * through onProgress, onError and onData. These only pack the values into Messages for a handler
 * created with the activity on the main thread, and that handler updates the status text, the
 * layout size and the buttons. Decoded images only bump a frame counter under the activity's lock.
 * A RepeatingTask calls tick(), which turns that counter into fps on every second call and posts
 * MSG_TICK to advance the shown playback time.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.TouchedTextureView;
import com.lorsatec.view.TouchedView;

import app.camera.CameraDevice;
import app.camera.DeviceManager;
import app.camera.DataCallback;
import app.camera.ImageCallback;
import app.device.protocol.DateUtil;
import app.device.protocol.StorageInfo;

import java.util.Locale;

/**
 * Registered with the session as image and data callback in onResume and removed again in
 * stopPlayback. It also receives tick() from its own RepeatingTask, so all three callbacks end up
 * posting to the single handler below.
 */
public class ActivityPlayBack extends Activity implements
                ImageCallback, DataCallback, RepeatingTask.TickListener {
        /**
         * stopPlayback cancels either timer whenever it is non-null.
         */
        CountDownTimer firstTimer = null;
        CountDownTimer secondTimer = null;
        /**
         * Channel passed to startPlayback. It comes from the CamIndex extra, defaulting to 0, and
         * is cast to a byte in that call, so values above 127 wrap to negatives.
         */
        private int cameraIndex = 0;
        private LinearLayout backgLinearLayout = null;
        private LinearLayout view_linear_layout_playback = null;
        private LinearLayout linoutOffline = null;
        private TouchedView liveView = null;
        private TouchedTextureView hwDecodeView;
        /**
         * Position in DeviceManager's camera list, or -1 when the extra is missing. When it is -1
         * the lookup is skipped and session stays null.
         */
        private int index = -1;
        private CameraDevice session = null;
        private TextView txvCameraName = null;
        private TextView txvConnectState = null;
        private TextView txvReso = null;
        private TextView txvSessionInfo = null;
        private LinearLayout linoutCameraInfoSet = null;
        private Button btnSound = null;
        private TextView txvSound = null;
        private Button btnRec = null;
        private TextView txvRec = null;
        private RelativeLayout actionBarLayout;
        private LinearLayout functionsLayout;
        private TextView actionBarTitle;
        /**
         * Gates time advance: tick() only posts MSG_TICK while this is true. recListener toggles
         * it, and play-over and the error record ids 240, 241 and 255 clear it. It starts true,
         * which matches the pause image and label that initViews sets.
         */
        private boolean recording = true;
        /**
         * Starts false, but onResume sets it to true before its first setSoundEnabled call. The
         * first tap on the sound button after a resume therefore turns sound off.
         */
        private boolean sound = false;
        /**
         * Copied from arg2 of MSG_AV_CONNECTION_MODE. In updateStatus, 0 picks the direct label
         * and 1 the relay label; any other value, including the initial -1, leaves the label
         * empty.
         */
        private int transportProtocol = -1;
        /**
         * Stays 0 until MSG_AV_RESOLUTION delivers a size. While either dimension is 0, the
         * handler leaves the resolution text alone, and refreshLayout keeps the 16:9 height.
         */
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        /**
         * Shown as N= in the session info line. Copied from arg1 of MSG_AV_CONNECTION_MODE.
         */
        private int frameCount = 0;
        /**
         * Written by computeFps as a two-decimal number string. updateStatus overwrites it with a
         * Poor, Normal or Good word when detailed info is off, until the next sample replaces it
         * again.
         */
        private String strFPS = "0.00";
        /**
         * Time value handed to formatTime for display and to startPlayback as the start point. It
         * starts from the PlaybackTime extra and grows by 1000 on each MSG_TICK, so a restart in
         * onResume begins near where the last pause left off.
         */
        private long playBackTime = 0;
        /**
         * Set by the handler on MSG_AV_PLAY_OVER and read in tick(). Being volatile, the write is
         * visible to whatever thread runs tick(). Nothing clears it, so once set this activity
         * sends no more MSG_TICK.
         */
        private volatile boolean isOverPlayBack = false;

        /**
         * Reset to false in onResume. The first stopPlayback run after that sets it, and later
         * runs return at once.
         */
        public boolean stopping = false;
        /**
         * Resizes and re-shows the existing views for the new orientation through refreshLayout;
         * the views themselves are not rebuilt.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                Log.i("ActivityPlayBack", "onConfigurationChanged");
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

                }
                refreshLayout();
        }

        /**
         * Reads the camera index, channel and start time from the intent. When DeviceManager holds
         * no cameras it only starts ActivityMain and builds no views; session then stays null, so
         * onResume starts nothing. Otherwise it looks up the session, builds the views and shows
         * or hides the sound area.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // FLAG_KEEP_SCREEN_ON keeps the display from timing out while this window is
                // visible during playback.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                Intent intent = getIntent();
                index = intent.getIntExtra("index", -1);
                cameraIndex = intent.getIntExtra("CamIndex",0);
                playBackTime = intent.getLongExtra("PlaybackTime", 0);

                if (DeviceManager.getInstance(this).isEmpty()) {
                        Intent intent2 = new Intent();
                        intent2.setClass(this, ActivityMain.class);
                        startActivity(intent2);
                }else{
                        formatTime(playBackTime);
                        // An index of -1 skips the lookup and leaves session null.
                        if (index >= 0)
                                session = (CameraDevice) DeviceManager.getInstance(this).getCameras().get(index);

                        initViews();

                        // The sound area is shown only when the camera reports audio.
                        // refreshLayout, already run inside initViews, repeats the same check on
                        // every layout pass.
                        if( session.getCapabilities().isAudioEnabled() ){
                                this.findViewById(R.id.liveviewSound).setVisibility(View.VISIBLE);;
                        }else{
                                this.findViewById(R.id.liveviewSound).setVisibility(View.GONE);;
                        }
                }



        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

        /**
         * Back runs the same background teardown as the back button and finishes the activity. The
         * event is still passed to super afterwards, and every other key goes straight to super.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                switch(keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                                stopPlayback();
                                finish();
                                break;
                }
                return super.onKeyDown(keyCode, event);
        }

        /**
         * Teardown runs on every pause, so coming back always restarts playback in onResume from
         * the current playBackTime.
         */
        @Override
        protected void onPause() {
                super.onPause();
                Log.i("ActivityPlayBack", "onPause");
                stopPlayback();
        }

        /**
         * Rebuilds the whole session state on each resume. The flags and the frame sample are
         * cleared first, so a stale stopping or closed flag cannot block the new run. The
         * callbacks are registered before startPlayback, so early progress and data from the new
         * playback reach the handler. The tick counter and ticker restart afterwards.
         */
        @Override
        protected void onResume() {
                super.onResume();
                Log.i("ActivityPlayBack", "onResume");
                if (session != null) {
                        isSessionClosed = false;
                        stopping = false;
                        framesSinceSample = 0;
                        session.setPaused(false);
                        // Video starts disabled here. The handler turns it on only when a
                        // MSG_PLAYBACK_STATE record with id 4 arrives.
                        session.setVideoEnabled(false);
                        session.active = true;
                        // Shared mode value: recListener and tick() act only while it is 2, and
                        // MSG_AV_PLAY_OVER does more than set its flag only when it is not 1.
                        ActivityMain.liveViewMode = 2;
                        session.addImageCallback(this);
                        session.addDataCallback(this);
                        liveView.attachController(session, 0);
                        session.startPlayback(2, 0, (byte) cameraIndex, playBackTime, true);
                        // Zeroing the tick counter makes the first fps sample and keyguard check
                        // fall on the second tick after start.
                        mTickCount = 0;
                        ticker.start(1000);
                        sound = true;
                        session.setSoundEnabled(sound);
                        session.reConnect();
                }

        }

        /**
         * Reuses the live-view layout and hides every control that playback does not use. What
         * remains is the sound button, the pause/play button, the info area and the back button,
         * each wired to a listener of this activity. All view fields are looked up here, so
         * refreshLayout and the handler depend on this having run.
         */
        private void initViews() {
                setContentView(R.layout.liveview_portrait);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                findViewById(R.id.videoPlayerView_re_layout_parent).setVisibility(View.GONE);
                findViewById(R.id.linoutCameraIndex).setVisibility(View.GONE);
                findViewById(R.id.linoutRemoteCameraInfoSet).setVisibility(View.GONE);
                findViewById(R.id.llConversation).setVisibility(View.GONE);
                findViewById(R.id.pt_linear_layout).setVisibility(View.GONE);
                findViewById(R.id.liveViewLlArmDisarm).setVisibility(View.GONE);
                findViewById(R.id.liveViewNotifcationSwitch).setVisibility(View.GONE);
                findViewById(R.id.layoutTalkingVolumeRef).setVisibility(View.GONE);
                findViewById(R.id.rlSeekArc).setVisibility(View.GONE);
                findViewById(R.id.linoutManualRecord).setVisibility(View.GONE);
                findViewById(R.id.linoutPTZ).setVisibility(View.GONE);
                findViewById(R.id.linoutLight).setVisibility(View.GONE);
                findViewById(R.id.liveAdjustVideo).setVisibility(View.GONE);
                findViewById(R.id.linoutIntercomm).setVisibility(View.GONE);
                findViewById(R.id.linoutDoorLock1).setVisibility(View.GONE);
                findViewById(R.id.linoutDoorLock2).setVisibility(View.GONE);
                liveView = (TouchedView) findViewById(R.id.tochvLiveView);
                hwDecodeView = (TouchedTextureView) findViewById(R.id.tochvHwDecodeLiveView);
                backgLinearLayout = (LinearLayout) findViewById(R.id.llLiveviewBackground);
                view_linear_layout_playback = (LinearLayout) findViewById(R.id.linoutViewArea);
                linoutOffline = (LinearLayout) findViewById(R.id.linoutOffline);
                functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
                txvCameraName = (TextView) findViewById(R.id.txvCameraName);
                txvConnectState = (TextView) findViewById(R.id.txvConnectStatus);
                txvReso = (TextView) findViewById(R.id.txvReso);
                txvSessionInfo = (TextView) findViewById(R.id.txvSessionInfo);
                actionBarLayout = (RelativeLayout) findViewById(R.id.actionBarLayout);
                actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
                linoutCameraInfoSet = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);
                btnSound = (Button) findViewById(R.id.btnSound);
                // The pause image and paused label match the state recListener sets when recording
                // is true, which is its starting value.
                btnSound.setBackgroundResource(R.drawable.btn_selor_sound_on);
                txvSound = (TextView) findViewById(R.id.txvSound);
                txvSound.setText(getString(R.string.unmute));
                btnRec = (Button) findViewById(R.id.btnSnapshot);
                btnRec.setBackgroundResource(R.drawable.btn_selor_playback_pause);
                txvRec = (TextView) findViewById(R.id.txvSnapshot);
                txvRec.setText(getString(R.string.playback_paused));

                // Only the TouchedView liveView is bound to the session; the texture view is
                // hidden and given no listener.
                hwDecodeView.setVisibility(View.GONE);
                hwDecodeView.setSurfaceTextureListener(null);
                findViewById(R.id.actionBarBtnBack).setOnClickListener(backListener);
                btnSound.setOnClickListener(soundListener);
                btnRec.setOnClickListener(recListener);
                linoutCameraInfoSet.setOnClickListener(eventListener);

                refreshLayout();
        }

        /**
         * In portrait the status bar stays visible, the background uses the app colour, and the
         * action bar, info and function rows are shown. In landscape the window goes fullscreen on
         * black and those rows are hidden. The video area and its parent are sized from
         * ActivityMain's screen figures: portrait uses screenWidth and a 16:9 or 4:3 height,
         * landscape uses screenHeight by screenWidth. It also rewrites the title, camera name and
         * status text and resets the resolution and info lines to Unknown, so each call wipes what
         * the handler last wrote there.
         */
        private void refreshLayout() {
                boolean isPortrait = ActivityMain.isPortrait(this);
                if (isPortrait) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        backgLinearLayout.setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
                } else {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        backgLinearLayout.setBackgroundColor(getResources().getColor(R.color.black));
                }

                int visible = isPortrait ? View.VISIBLE : View.GONE;
                actionBarLayout.setVisibility(visible);
                linoutCameraInfoSet.setVisibility(visible);
                functionsLayout.setVisibility(visible);

                int width = ActivityMain.screenWidth;
                int height = ActivityMain.fullHeight169;

                if (session != null) {
                        // 640x480 on a 4:3 model (aspect type 3 or lower) gets the 4:3 height. Every
                        // other case uses the 16:9 height.
                        if (session.getCapabilities().getAspectType() <= 3 && mVideoWidth == 640 && mVideoHeight == 480) {
                                height = ActivityMain.fullHeight43;
                        }
                }

                ViewGroup.LayoutParams lp = view_linear_layout_playback.getLayoutParams();
                lp.width = isPortrait ? width : ActivityMain.screenHeight;
                lp.height = isPortrait ? height : ActivityMain.screenWidth;
                view_linear_layout_playback.setLayoutParams(lp);
                view_linear_layout_playback.invalidate();

                RelativeLayout re_layout = (RelativeLayout) findViewById(R.id.view_re_layout_parent);
                ViewGroup.LayoutParams params = re_layout.getLayoutParams();
                params.width = isPortrait ? width : ActivityMain.screenHeight;
                params.height = isPortrait ? height : ActivityMain.screenWidth;
                re_layout.setLayoutParams(params);
                re_layout.invalidate();

                // Title reads as the app name followed by the playback label in parentheses.
                String title = String.format("%s(%s)", getText(R.string.app_name).toString(),
                        getText(R.string.liveview_type_playback).toString());
                actionBarTitle.setText(title);

                if (session != null) {
                        txvCameraName.setText(session.getName());
                        if( session.getCapabilities().isAudioEnabled() ){
                                this.findViewById(R.id.liveviewSound).setVisibility(View.VISIBLE);;
                        }else{
                                this.findViewById(R.id.liveviewSound).setVisibility(View.GONE);;
                        }
                        int status = session.statusCode;

                        // Only codes below the value of MSG_AV_ERROR get status text here; codes
                        // at or above it leave the current connect text unchanged.
                        if (status < 5099) {
                                txvConnectState.setText(ActivityMain.getStatusText(this, status));
                        } else {
                                boolean isBusy = ActivityMain.isBusy;
                        }
                        // Resolution and session info fall back to Unknown, N=0 and 0.00FPS on
                        // every layout pass until a handler message writes real values again.
                        txvReso.setText(getText(R.string.Unknown).toString());
                        String sessionInfo = getText(R.string.Unknown).toString() + ", " + "N=" + 0 + ", " + "0.00" + "FPS";
                        txvSessionInfo.setText(sessionInfo);
                }
        }

        /**
         * Renders a time value with DateUtil's DATE_TIME_SLASH_FORMAT pattern. Every playback time
         * shown on screen goes through this.
         */
        private String formatTime(long ms) {
                return DateUtil.formatLocalPattern(ms, DateUtil.DATE_TIME_SLASH_FORMAT);
        }

        /**
         * Runs the teardown on a new thread on each call, so the caller, often the main thread
         * right before finish(), does not wait for stopAV. Both callbacks are removed before
         * stopAV, so no further progress, data or image reaches this activity once teardown has
         * started.
         */
        private void stopPlayback() {
                Runnable r = new Runnable() {
                        @Override
                        public void run() {
                                // onPause, back, play-over, lock and the dialog can all call this.
                                // Only the first call after each onResume does the work.
                                if (stopping) return;
                                stopping = true;
                                if (firstTimer != null) {
                                        firstTimer.cancel();
                                }
                                if (secondTimer != null) {
                                        secondTimer.cancel();
                                }
                                // The view is detached even when session is null, before the early
                                // return below.
                                if (liveView != null) liveView.detachController();
                                if (session == null) return;
                                session.removeDataCallback(ActivityPlayBack.this);
                                session.removeImageCallback(ActivityPlayBack.this);
                                try {
                                        session.stopAV();
                                        ticker.stop();
                                } catch (Exception e) {
                                        Log.e("LiveView", "Fail to stop AV while Back To Device List");
                                }
                                // Also reached when stopAV throws, since that exception is caught
                                // and only logged.
                                session.active = false;
                        }
                };
                (new Thread(r)).start();
        }

        /**
         * Reports whether KeyguardManager's inKeyguardRestrictedInputMode is true, meaning input
         * is restricted by the lock screen. tick() checks this on every second call and posts
         * MSG_LOCKED to close playback.
         */
        public static final boolean isKeyguardLocked(Context context) {
                KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                boolean isKeyguardLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
                return isKeyguardLocked;
        }

        /**
         * Called from the handler after the connection-mode, timeout, offline, view-account-full
         * and lost-network messages. It checks session.statusCode rather than the message being
         * handled. For the offline, full and lost-network codes it blanks the info lines and
         * disables both buttons. Otherwise it picks the connect text by fps, fills the info line
         * and enables both buttons.
         */
        public void updateStatus() {
                String tp = "";
                // tp is left empty for any transport value other than 0 or 1.
                if (transportProtocol == 0) {
                        tp = getText(R.string.Direct_Connection).toString();
                }else if (transportProtocol == 1) {
                        tp = getText(R.string.Relay_Connection).toString();
                }
                if (session != null) {
                        if (session.statusCode == 5005 || session.statusCode == 5006 || session.statusCode == 5213) {
                                txvReso.setText(getText(R.string.Unknown).toString());
                                String sessionInfo = getText(R.string.Unknown).toString() + ", " + "N=" + 0 + ", " + "0.00" + "FPS";
                                txvSessionInfo.setText(sessionInfo);
                                btnRec.setEnabled(false);
                                btnSound.setEnabled(false);
                        } else {
                                // fps and playBackTime are advanced only by the timer's tick(),
                                // so a status update just reads their current values.
                                // The fps bands are 0 to 5, which shows connecting, and 6 and up,
                                // which shows playing with the current playback time.
                                if (fps >= 0 && fps <= 5) {
                                        txvConnectState.setText(R.string.info_connecting);
                                } else if (fps >= 6 && fps <= 15){
                                        String startPlayBack = formatTime(playBackTime);
                                        String str = String.format("%s, %s", getText(R.string.playback_playing), startPlayBack);
                                        txvConnectState.setText(str);
                                } else if (fps >= 16) {
                                        String startPlayBack = formatTime(playBackTime);
                                        String str = String.format("%s, %s", getText(R.string.playback_playing), startPlayBack);
                                        txvConnectState.setText(str);
                                }
                                // Detailed mode shows the numeric strFPS from the last computeFps.
                                // Otherwise strFPS is overwritten with a quality word. For
                                // example, with transportProtocol 1, frameCount 3 and fps 20.0,
                                // the line becomes the relay label, then N=3, then the Good word.
                                if (ActivityMain.showConnectFailInfo) {
                                        String sessionInfo = String.format(Locale.US, "%s, N=%d, %sFPS", tp, frameCount, strFPS);
                                        if (txvSessionInfo != null) txvSessionInfo.setText(sessionInfo);
                                } else {
                                        if (fps >= 0 && fps <= 5) {
                                                strFPS = getText(R.string.Poor).toString();
                                        } else if (fps >= 6 && fps <= 15){
                                                strFPS = getText(R.string.Normal).toString();
                                        } else if (fps >= 16) {
                                                strFPS = getText(R.string.Good).toString();
                                        }
                                        String sessionInfo = String.format(Locale.US, "%s, N=%d, %s", tp, frameCount, strFPS);
                                        txvSessionInfo.setText(sessionInfo);
                                }
                                // The buttons are enabled again here, even after an error record
                                // id disabled them, as long as the session's status is not one of
                                // the three blanked codes.
                                btnRec.setEnabled(true);
                                btnSound.setEnabled(true);
                        }
                }
        }

        /**
         * Pause/play toggle that acts only in playback mode 2. Playing unpauses the session with
         * play mode 2, and pausing sets it paused with play mode 1. Because recording also gates
         * MSG_TICK in tick(), the shown playback time stops advancing while paused. The image and
         * label take the pause form while playing and the play form while paused.
         */
        private View.OnClickListener recListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        if (ActivityMain.liveViewMode == 2) {
                                recording = !recording;
                                if (recording) {
                                        if (session != null) {
                                                session.setPaused(false);
                                                session.setPlayMode(2);
                                                btnRec.setBackgroundResource(R.drawable.btn_selor_playback_pause);
                                                txvRec.setText(R.string.playback_paused);
                                        }
                                } else {
                                        if (session != null) {
                                                session.setPaused(true);
                                                session.setPlayMode(1);
                                                btnRec.setBackgroundResource(R.drawable.btn_selor_playback_play);
                                                txvRec.setText(R.string.play);
                                        }
                                }
                        }
                }
        };

        /**
         * With sound on it shows the sound_on image and the mute label; with sound off, the
         * sound_off image and the unmute label.
         */
        private View.OnClickListener soundListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        if(session == null){
                                return;
                        }
                        sound = !sound;
                        if (session != null) session.setSoundEnabled(sound);
                        if (sound) {
                                btnSound.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
                                txvSound.setText(R.string.mute);
                        } else {
                                btnSound.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
                                txvSound.setText(R.string.unmute);
                        }
                }
        };

        /**
         * Same teardown as the Back key: stop in the background, then finish.
         */
        private View.OnClickListener backListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        stopPlayback();
                        finish();
                }
        };

        /**
         * Counts taps on the info area. As a field it is not reset by pause or resume, so taps
         * made before a pause still count toward ten.
         */
        public long mClickCount = 0;
        // ten clicks on the info area toggle the detailed FPS display
        private View.OnClickListener eventListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // Both branches count the same way and differ only in the flag value
                        // written on the tenth tap. Because the count returns to 0 there, taps 11
                        // to 20 flip showConnectFailInfo back.
                        if (!ActivityMain.showConnectFailInfo) {
                                mClickCount ++;
                                if (mClickCount == 10) {
                                        mClickCount = 0;
                                        ActivityMain.showConnectFailInfo = true;
                                }
                        } else {
                                mClickCount ++;
                                if (mClickCount == 10) {
                                        mClickCount = 0;
                                        ActivityMain.showConnectFailInfo = false;
                                }
                        }
                }
        };

        /**
         * onProgress, onError and onData pass the session's what value straight through as
         * msg.what, so these codes must equal the ones the camera library sends. MSG_LOCKED and
         * MSG_TICK are posted only by tick().
         */
        private static final int MSG_AV_ERROR = 5099;
        private static final int MSG_AV_CONNECTION_MODE = 5111;
        private static final int MSG_AV_RESOLUTION = 5112;
        private static final int MSG_AV_SIZE_CHANGED = 5113;
        private static final int MSG_AV_CONNECTION_TIMEOUT = 5002;
        private static final int MSG_AV_OFFLINE = 5005;
        private static final int MSG_AV_VIEWACCOUNT_FULL = 5006;
        private static final int MSG_AV_PLAY_OVER = 5211;
        private static final int MSG_AV_PLAY_LOST_NETWORK = 5213;
        private static final int MSG_PLAYBACK_STATE = 8;
        private static final int MSG_LOCKED = 6000;
        private static final int MSG_TICK = 6001;

        /**
         * Created with the activity, so its handleMessage runs on the main thread and every view
         * update from the session goes through it. The byte array is unpacked first because only
         * onData attaches one; progress and error messages leave datas null.
         */
        private Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                        Bundle bundle = msg.getData();
                        byte[] datas = null;
                        if (bundle != null) {
                                datas = bundle.getByteArray("data");
                        }
                        switch (msg.what) {
                                // arg1 and arg2 are the v1 and v2 of the session callback, used
                                // here as frame count and transport protocol.
                                case MSG_AV_CONNECTION_MODE:
                                        frameCount = msg.arg1;
                                        transportProtocol = msg.arg2;
                                        if (mVideoWidth == 0 || mVideoHeight == 0) {
                                        } else {
                                                String reso = "";
                                                reso = String.format(Locale.US, "%dX%d", mVideoWidth, mVideoHeight);
                                                if (txvReso != null) {
                                                        txvReso.setText(reso);
                                                }
                                        }
                                        updateStatus();
                                        break;
                                case MSG_AV_RESOLUTION:
                                        // A new size is accepted only when both dimensions are
                                        // positive and each differs from the current one. It is
                                        // then stored, and refreshLayout chooses the 4:3 or 16:9
                                        // height from it. For example, 640x480 arriving after
                                        // 1280x720 is accepted, while 640x360 arriving after
                                        // 640x480 is not.
                                        if (msg.arg1 > 0 && msg.arg1 != mVideoWidth) {
                                                if (msg.arg2 > 0 && msg.arg2 != mVideoHeight) {
                                                        Log.d("ActivityPlayBack", "AV_RESOLUTION changed, current:" + mVideoWidth + "x" +mVideoHeight + " new:" + msg.arg1 + "x" + msg.arg2);
                                                        mVideoWidth = msg.arg1;
                                                        mVideoHeight = msg.arg2;
                                                        refreshLayout();
                                                }
                                        }

                                        // This runs after refreshLayout, which has just reset the
                                        // resolution text to Unknown, so the stored size is
                                        // written back.
                                        if (mVideoWidth == 0 || mVideoHeight == 0) {
                                        } else {
                                                String reso = "";
                                                reso = String.format(Locale.US, "%dX%d", mVideoWidth, mVideoHeight);
                                                if (txvReso != null) {
                                                        if (reso != null) txvReso.setText(reso);
                                                }
                                        }
                                        break;
                                // Only records arg2 as the session's avStatus; nothing is redrawn.
                                case MSG_AV_SIZE_CHANGED:
                                        if (session != null && session.avStatus != msg.arg2) {
                                                session.avStatus = msg.arg2;
                                        }
                                        break;
                                // Setting isSessionClosed keeps a later MSG_AV_ERROR from writing
                                // the connected text over the no-network message.
                                case MSG_AV_CONNECTION_TIMEOUT:
                                        isSessionClosed = true;
                                        if (txvConnectState != null) {
                                                txvConnectState.setText(getText(R.string.tips_no_network));
                                        }

                                        updateStatus();
                                        break;
                                case MSG_AV_OFFLINE:
                                        if (txvConnectState != null) {
                                                txvConnectState.setText(getText(R.string.info_connect_fail));
                                        }
                                        isSessionClosed = true;
                                        updateStatus();
                                        break;
                                // The flag stops tick() from sending MSG_TICK. Outside mode 1 it
                                // then shows the end text with the time (left blank while
                                // ActivityMain.isBusy), clears recording, shows a toast, stops and
                                // finishes.
                                case MSG_AV_PLAY_OVER:
                                        isOverPlayBack = true;
                                        if (ActivityMain.liveViewMode != 1) {
                                                String time = "";
                                                if(!ActivityMain.isBusy){
                                                        time = formatTime(playBackTime);
                                                }
                                                time = String.format("%s, %s", getText(R.string.playback_play_end), time);
                                                txvConnectState.setText(time);
                                                recording = false;
                                                Toast.makeText(ActivityPlayBack.this, getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
                                                stopPlayback();
                                                finish();
                                        }
                                        break;
                                // playBackTime advances even while isBusy; only the text update is
                                // skipped.
                                case MSG_TICK:
                                        playBackTime += 1000;
                                        if(!ActivityMain.isBusy) {
                                                txvConnectState.setText(String.format("%s, %s", getText(R.string.playback_playing), formatTime(playBackTime)));
                                        }
                                        break;
                                // Marks the session closed whenever msg.obj is non-null. The text
                                // is then blanked, and updateStatus disables both buttons if the
                                // session's status code is the full code.
                                case MSG_AV_VIEWACCOUNT_FULL:
                                        if ((CameraDevice) msg.obj != null) {
                                                isSessionClosed = true;
                                        }
                                        if (txvConnectState != null) {
                                                txvConnectState.setText(getText(R.string.info_session_closed));
                                                txvReso.setText(getText(R.string.Unknown).toString());
                                                String sessionInfo = getText(R.string.Unknown).toString() + ", " + "N=" + 0 + ", " + "0.00" + "FPS";
                                                txvSessionInfo.setText(sessionInfo);
                                                updateStatus();
                                        }
                                        break;
                                // Shows the offline overlay and marks the session closed before
                                // the status refresh.
                                case MSG_AV_PLAY_LOST_NETWORK:
                                        linoutOffline.setVisibility(View.VISIBLE);
                                        isSessionClosed = true;
                                        updateStatus();
                                        break;
                                // Writes the connected text only while no close, timeout, offline,
                                // full or lost-network message has arrived since the last
                                // onResume.
                                case MSG_AV_ERROR:
                                        if (txvConnectState != null) {
                                                if (!isSessionClosed) txvConnectState.setText(getText(R.string.info_connected));
                                        }
                                        break;
                                // Posted by tick() when the keyguard is up; the teardown mirrors
                                // the Back key.
                                case MSG_LOCKED:
                                        stopPlayback();
                                        finish();
                                        break;
                                // Records shorter than 12 bytes are dropped. StorageInfo is read
                                // from offset 0, and its record id picks the branch: 1 shows
                                // paused with the time, 2 shows playing with the time, and 4
                                // enables video. Ids 240, 241 and 255 clear recording, which stops
                                // MSG_TICK, disable both buttons and show an error text. Any other
                                // id changes nothing.
                                case MSG_PLAYBACK_STATE:
                                        if (datas != null && datas.length >= 12) {
                                                StorageInfo info = new StorageInfo(datas, 0);
                                                if (info.getRecordId() == 1) {
                                                        String str = "";
                                                        if(!ActivityMain.isBusy){
                                                                str = formatTime(playBackTime);
                                                        }
                                                        str = String.format("%s, %s", getText(R.string.playback_paused), str);
                                                        txvConnectState.setText(str);
                                                } else if (info.getRecordId() == 2) {
                                                        if(!ActivityMain.isBusy){
                                                                txvConnectState.setText(String.format("%s, %s", getText(R.string.playback_playing), formatTime(playBackTime)));
                                                        }
                                                } else if (info.getRecordId() == 4) {
                                                        if (session != null) {
                                                                session.setVideoEnabled(true);
                                                        }
                                                } else if (info.getRecordId() == 240) {
                                                        recording = false;
                                                        if (btnRec != null) btnRec.setEnabled(false);
                                                        if (btnSound != null) btnSound.setEnabled(false);
                                                        txvConnectState.setText(getText(R.string.playback_void_file));
                                                } else if (info.getRecordId() == 241) {
                                                        recording = false;
                                                        if (btnRec != null) btnRec.setEnabled(false);
                                                        if (btnSound != null) btnSound.setEnabled(false);
                                                        txvConnectState.setText(getText(R.string.tips_connection_full));
                                                        txvConnectState.setTextColor(Color.RED);
                                                        // The dialog's OK only stops the session; the
                                                        // activity stays open, showing the red text.
                                                        AlertDialog.Builder builer = new AlertDialog.Builder( ActivityPlayBack.this);
                                                        builer.setIcon(android.R.drawable.ic_dialog_alert);
                                                        builer.setMessage(R.string.tips_connection_full);
                                                        builer.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        stopPlayback();
                                                                }
                                                        }).show();
                                                } else if (info.getRecordId() == 255) {
                                                        recording = false;
                                                        if (btnRec != null) btnRec.setEnabled(false);
                                                        if (btnSound != null) btnSound.setEnabled(false);
                                                        txvConnectState.setText(getText(R.string.playback_unknow_error));
                                                }
                                        }
                                        break;
                        }
                        super.handleMessage(msg);
                }
        };

        /**
         * The bitmap is not drawn here; each loaded image only counts toward the next fps sample.
         */
        @Override
        public void onImageLoaded(Bitmap bmp, Object obj) {
                onFrameReceived();
        }

        /**
         * Hands the values to the handler unchanged, so the switch runs on the main thread: what,
         * v1, v2 and sender become what, arg1, arg2 and obj.
         */
        @Override
        public void onProgress(int what, Object sender, int v1, int v2) {
                Message msg = handler.obtainMessage();
                msg.what = what;
                msg.arg1 = v1;
                msg.arg2 = v2;
                msg.obj = sender;
                handler.sendMessage(msg);
        }

        /**
         * With null data no Bundle is attached, so the handler sees datas as null and
         * MSG_PLAYBACK_STATE skips the record.
         */
        @Override
        public void onData(int what, Object sender, byte[] data) {
                Message msg = handler.obtainMessage();
                msg.what = what;
                msg.obj = sender;
                if (data != null) {
                        Bundle b = new Bundle();
                        b.putByteArray("data", data);
                        msg.setData(b);
                }
                handler.sendMessage(msg);
        }

        /**
         * Reads v as hundredths and inserts a decimal point two digits from the right. For
         * example, 1500 gives "15.00", 75 gives "0.75", 5 gives "0.05" and 0 gives "0.00".
         */
        protected String formatDecimal(long v) {
                StringBuffer sb = new StringBuffer(Long.toString(v));
                int len = sb.length();
                if (len > 2) {
                        sb.insert(len - 2, '.');
                } else if (len == 2) {
                        sb.insert(0, "0.");
                } else {
                        sb.insert(0, "0.0");
                }
                return sb.toString();
        }

        /**
         * Frames per second from the last sample, read by updateStatus to pick the connect text
         * and quality word. It is parsed back from strFPS, so it carries at most two decimals.
         */
        public float fps = 0.0F;
        private int mTickCount = 0;
        /**
         * Calls tick() on each repetition. onResume starts it with 1000 and stopPlayback stops it.
         */
        protected RepeatingTask ticker = new RepeatingTask(this);
        /**
         * Guarded by the activity's monitor: onFrameReceived increments it, and computeFps reads
         * and zeroes it, both synchronized on this.
         */
        private int framesSinceSample = 0;
        /**
         * Set by the timeout, offline, view-account-full and lost-network messages, and cleared in
         * onResume. Being volatile, a write is visible on any thread.
         */
        private volatile boolean isSessionClosed = false;

        /**
         * Returns early for a non-positive interval, so there is never a division by zero. Reading
         * and zeroing the count in one synchronized block means a frame arriving in between is
         * counted in the next sample instead of being lost.
         */
        public void computeFps(long interval) {
                if (interval <= 0L) return;
                long fpsF = 0;
                synchronized (this) {
                        // Frames counted over interval seconds are multiplied by 100, and
                        // formatDecimal then reads the result as hundredths. For example, 30
                        // frames over 2 gives 30*100/2 = 1500, which shows as "15.00" and is stored
                        // in fps as 15.0.
                        fpsF = framesSinceSample * 100 / interval;
                        framesSinceSample = 0;
                }
                strFPS = formatDecimal(fpsF);
                fps = Float.valueOf(strFPS).floatValue();
        }

        /**
         * Every second call takes an fps sample over an interval of 2 and checks the keyguard.
         * Each call posts MSG_TICK while the mode is 2, play has not ended and recording is true.
         * Apart from computeFps, tick() only posts messages, so the view and playBackTime changes
         * all happen in the handler.
         */
        @Override
        public void tick() {
                mTickCount++;
                // Starting from 0, the second call reaches this branch and resets the counter to
                // 0, so the next sample comes after calls three and four.
                if (mTickCount % 2 == 0) {
                        mTickCount = 0;
                        computeFps(2);
                        if (isKeyguardLocked(ActivityPlayBack.this)) {
                                Message msg1 = handler.obtainMessage();
                                msg1.what = MSG_LOCKED;
                                msg1.obj = session;
                                handler.sendMessage(msg1);
                        }
                }
                if (ActivityMain.liveViewMode == 2 && !isOverPlayBack && recording) {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_TICK;
                        msg.obj = session;
                        handler.sendMessage(msg);
                }
        }

        /**
         * Packs the values exactly as onProgress does, so errors and progress share one switch and
         * are told apart only by what.
         */
        @Override
        public void onError(int what, Object sender, int v1, int v2) {
                Message msg = handler.obtainMessage();
                msg.what = what;
                msg.arg1 = v1;
                msg.arg2 = v2;
                msg.obj = sender;
                handler.sendMessage(msg);
        }

        /**
         * Synchronized so the increment cannot interleave with computeFps reading and zeroing the
         * count.
         */
        public synchronized void onFrameReceived() {
                framesSinceSample++;
        }
}
