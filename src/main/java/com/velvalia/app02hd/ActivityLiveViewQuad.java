/*
 * Shows up to four camera streams side by side. Each grid slot is a LiveCell that holds its
 * camera, its views and its control buttons. onCreate binds four cells and reads each cell's
 * camera index from the launching intent. onResume attaches every cell whose index is in range and
 * starts playback, and onPause tears all cells down again. Camera callbacks are reposted to one
 * Handler, whose callback updates the matching cell on the activity's thread. A one-second
 * repeating tick refreshes the statistics, and a tap on a cell posts message 100 to switch between
 * the grid and one enlarged cell.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.TouchedTextureView;
import com.lorsatec.view.TouchedView;

import app.util.TextUtil;

import app.device.protocol.ByteUtil;
import app.device.protocol.ByteValue;
import app.device.protocol.NetworkInfo2;
import app.device.protocol.PtzPoint;
import app.device.protocol.SensorRecordParser;
import app.camera.CameraDevice;
import app.adminauth.AdminPasswordAuth;
import app.camera.DeviceManager;
import app.camera.DataCallback;
import app.camera.ImageCallback;
import app.camera.model.DeviceModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives camera progress, data and error callbacks and turns each into a Handler message. It
 * also receives RepeatingTask ticks, which drive the per-cell frame-rate and bitrate figures.
 */
public class ActivityLiveViewQuad extends Activity implements ImageCallback, DataCallback, RepeatingTask.TickListener {
    String logTag = ActivityLiveViewQuad.class.getSimpleName();
    /**
     * When true, enables extra logging and attaches the long-click listener to each cell's
     * session-info layout in bindCell.
     */
    boolean debug = false;
    /**
     * Set to this in onCreate and used as the Context for toasts, dialogs, DeviceManager and the
     * media scanner.
     */
    private Context activity = null;
    /**
     * Visible in grid mode and hidden while one cell is enlarged (see toggleSingleView).
     */
    private ImageView liveViewImage = null;
    /**
     * True while one cell fills the screen. It also selects view mode 0 in startPlayVideo and
     * ratio 2 in the player's layout listener.
     */
    private boolean singleView = false;
    /**
     * Counts ticks. It is reset every second tick, so the statistics work is done once per two
     * ticks.
     */
    private int frameCounter = 0;

    /**
     * State and views of one grid slot. camera is non-null only between attachCamera (via
     * startCell) and stopCell, and findCell matches incoming messages against it.
     */
    class LiveCell {
        private int channel = 1;    // media channel of the stream
        /**
         * Stays -1 until message 5111 supplies arg2. updateSessionInfo writes nothing unless the
         * value is 0 (direct) or 1 (relay).
         */
        private int connectionType = -1;
        /**
         * Shown as "N=" in the session text and taken from arg1 of message 5111.
         */
        private int displayCount = 0;

        /**
         * Width and height stay 0 until message 5112 reports a positive, changed size. The
         * resolution text is written only once both are non-zero.
         */
        private int videoWidth = 0;
        private int videoHeight = 0;
        /**
         * Index into DeviceManager's camera list, read from the intent extra "segmentN". A value
         * of -1, or an index past the list's end, leaves the cell unstarted.
         */
        private int segmentIndex = -1;
        /**
         * Passed to playVideo as a byte together with playbackOffset. attachCamera resets both to
         * 0 before each start.
         */
        private int startCount = 0;

        /**
         * Incremented once per 5115 message under the activity's lock. computeFrameRate reads it
         * and zeroes it every two seconds.
         */
        private int frameCount = 0;
        private double fps = 0;
        /**
         * Bytes per second over the last two-tick window, worked out in tick() from the difference
         * between byteCounter and lastByteCounter.
         */
        private long bitrate = 0;
        private long byteCounter = 0;
        private long lastByteCounter = 0;

        private long playbackOffset = 0;
        /**
         * Taken from arg2 of message 5114. A value of 1 can show the recording icon, and
         * startRecord refuses while it is 1, 2 or 3.
         */
        private int recordState = 0;
        /**
         * Initialized from isStorageless in attachCamera. toggleSound flips it, and restartStream
         * reconnects audio only while it is true.
         */
        private boolean soundOn = false;
        private boolean lightOn = false;
        /**
         * Set by applyCapabilities for two-way devices, which also removes the light button's
         * click listener. applyLightState clears it and restores the listener when message 193
         * arrives.
         */
        private boolean lightPending = false;
        /**
         * True when the device supports HD and the API level is above 21. Rendering then goes
         * through sphericalPlayer instead of liveView or textureLiveView.
         */
        private boolean hwDecode = false;

        /**
         * Null until message 181 is parsed. showPtzDialog does nothing while it is null.
         */
        private List<PtzPoint> ptzPoints = null;
        private CameraDevice camera = null;
        private View cellView = null;
        private TouchedView liveView = null;
        private TouchedTextureView textureLiveView = null;
        private LinearLayout sessionInfoLayout;
        private RelativeLayout frameRoot = null;
        private LinearLayout offlineView = null;
        private ImageView intercomIcon = null;
        private ImageView recordingIcon = null;
        private TextView resolutionText = null;
        private TextView sessionInfoText = null;
        private ViewStub controllerStub = null;
        private View controllerView = null;
        private TextView snapshotButton = null;
        private TextView soundButton = null;
        private TextView recButton = null;
        private TextView ptzButton = null;
        private TextView intercomButton = null;
        private TextView lightButton = null;
        private TextView doorLock1Button = null;
        private TextView doorLock2Button = null;
        private SphericalVideoPlayer sphericalPlayer;
        /**
         * Passed to sphericalPlayer.startRendering. On message 1 it gives the camera the player's
         * decode surface, so decoded frames land in the player.
         */
        private Handler playHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        camera.setVideoSurface(sphericalPlayer.getVideoDecodeSurface());
                        return true;
                }
                return false;
            }
        });

        /**
         * Every button is tagged with its own cell in setupControls, so these listeners take the
         * cell from the view's tag rather than from the enclosing instance.
         */
        private View.OnClickListener snapshotClickListener = v -> {
            LiveCell cell = (LiveCell) v.getTag();
            cell.takeSnapshot();
        };

        private View.OnClickListener soundClickListener = v -> {
            LiveCell cell = (LiveCell) v.getTag();
            if (cell.camera == null) {
                return;
            }
            cell.toggleSound();
        };

        private View.OnClickListener recClickListener = v -> {
            LiveCell cell = (LiveCell) v.getTag();
            if (cell.camera == null) {
                return;
            }
            cell.startRecord();
        };

        private View.OnClickListener ptzClickListener = v -> {
            LiveCell cell = (LiveCell) v.getTag();
            if (cell.camera == null) {
                return;
            }
            cell.showPtzDialog();
        };

        /**
         * Push-to-talk. ACTION_DOWN starts the intercom and ACTION_UP stops it. Returning true
         * consumes the gesture so that the UP event reaches this listener.
         */
        private View.OnTouchListener intercomTouchListener = (v, event) -> {
            LiveCell cell = (LiveCell) v.getTag();
            if (cell.camera == null) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cell.startIntercom();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                cell.stopIntercom();
            }
            v.performClick();
            return true;
        };

        /**
         * Unlike the other listeners, this one uses the enclosing cell's own fields. Watermarked
         * devices use setLight, other two-way devices use setWhiteLight, and any other device
         * keeps command at -1. Only a non-negative return flips lightOn and redraws the icon.
         */
        private View.OnClickListener lightClickListener = v -> {
            if (camera == null) {
                return;
            }
            boolean newState = !lightOn;
            int command = -1;
            if (camera.getCapabilities().isWatermarked()) {
                command = camera.setLight(newState);
            } else if (camera.getCapabilities().isTwoWay()) {
                command = camera.setWhiteLight(newState);
            }
            if (command >= 0) {
                lightOn = newState;
                updateLightIcon();
            }
        };

        private View.OnClickListener doorLock1ClickListener = v -> {
            LiveCell cell = (LiveCell) v.getTag();
            if (cell.camera == null) {
                return;
            }
            cell.doorLock1Action();
        };

        private View.OnClickListener doorLock2ClickListener = v -> {
            LiveCell cell = (LiveCell) v.getTag();
            if (cell.camera == null) {
                return;
            }
            cell.doorLock2Action();
        };

        /**
         * Runs on press of the intercom button. On any return code other than -6004, the intercom
         * icon appears on the cell.
         */
        private void startIntercom() {
            int code = camera.startIntercom();
            // -6004: the device cannot take the intercom now
            if (code == -6004) {
                Toast.makeText(activity, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
            } else {
                intercomIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The icon is hidden before stopIntercom is called, so it disappears even if the stop
         * takes a while.
         */
        private void stopIntercom() {
            intercomIcon.setVisibility(View.INVISIBLE);
            camera.stopIntercom();
        }

        private void startRecord() {
            if (camera == null) {
                return;
            }

            // The first matching check wins. Only a camera with hasSdCard and a record state
            // outside 1 to 3 reaches toggleRecording.
            if (!camera.hasSdCard()) {
                AlertUtils.showToast(activity, getText(R.string.tips_format_no_sdcard).toString());
            } else if (recordState == 1) {
                AlertUtils.showToast(activity, getText(R.string.tips_sdcard_recording).toString());
            } else if (recordState == 2) {
                AlertUtils.showToast(activity, getText(R.string.tips_sdcard_formating).toString());
            } else if (recordState == 3) {
                AlertUtils.showToast(activity, getText(R.string.tips_format_no_sdcard).toString());
            } else {
                // The recording icon is not changed here. It follows the record state that later
                // arrives in message 5114.
                camera.toggleRecording();
            }
        }

        /**
         * Saves the current frame as an image under the external storage's "snapshot" folder. The
         * file name comes from ActivityLiveView.getFileName, and the outcome is reported with a
         * toast.
         */
        private void takeSnapshot() {
            if (ActivityLiveView.isExternalStorageMounted()) {
                String photopath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot";
                File vMediaFolder = new File(photopath);
                if (!vMediaFolder.exists()) {
                    try {
                        // A SecurityException while creating the folder ends the snapshot without
                        // any toast.
                        vMediaFolder.mkdir();
                    } catch (SecurityException e) {
                        return;
                    }
                }
                photopath = vMediaFolder.getAbsoluteFile().toString() + "/" + ActivityLiveView.getFileName();
                Bitmap bitmap = null;
                // The frame source matches the rendering path chosen in bindStream: the spherical
                // player when hwDecode is set, textureLiveView for hardware H.264 cameras, and
                // otherwise the last frame kept by liveView.
                if (hwDecode) {
                    if (sphericalPlayer != null) {
                        bitmap = sphericalPlayer.getBitmap();
                    }
                } else {
                    if (camera != null && camera.isHwH264()) {
                        if (textureLiveView != null) {
                            bitmap = textureLiveView.getBitmap();
                        }
                    } else {
                        if (liveView != null) {
                            bitmap = liveView.getLastFrame();
                        }
                    }
                }
                // A missing bitmap leaves success false, so the failure toast is shown.
                boolean success = false;
                if (bitmap != null) {
                    success = ActivityLiveView.saveBitmap(photopath, bitmap);
                }
                if (success) {
                    // Registers the saved file with the media store so it appears in the gallery.
                    // The completion callback is empty.
                    MediaScannerConnection.scanFile(activity, new String[]{photopath}, null, new MediaScannerConnection.OnScanCompletedListener(){
                        public void onScanCompleted(String path, Uri uri) {}
                    });
                    AlertUtils.showToast(activity, getText(R.string.tips_snapshot1).toString());

                } else {
                    AlertUtils.showToast(activity, getText(R.string.tips_snapshot0).toString());
                }
            } else {
                AlertUtils.showToast(activity, getText(R.string.tips_save1).toString());
            }
        }

        /**
         * The icon and text change immediately. reConnect (sound on) or stopAudio (sound off) then
         * runs on a new thread, so the UI thread does not wait on the camera call.
         */
        private void toggleSound() {
            if (soundButton == null) {
                return;
            }
            soundOn = !soundOn;
            if (soundOn) {
                soundButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_on, 0, 0);
                soundButton.setText(R.string.mute);
                if (camera != null) {
                    (new Thread(() -> camera.reConnect())).start();
                }
            } else {
                soundButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_sound_off, 0, 0);
                soundButton.setText(R.string.unmute);
                if (camera != null) {
                    (new Thread(() -> camera.stopAudio())).start();
                }
            }
        }

        /**
         * Draws the light button's icon and label from lightOn. Callers must have found
         * lightButton in setupControls first.
         */
        private void updateLightIcon() {
            if (lightOn) {
                lightButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.btn_selor_light_on, 0, 0);
                lightButton.setText(getText(R.string.light_on).toString());
            } else {
                lightButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.btn_selor_light_off, 0, 0);
                lightButton.setText(getText(R.string.light_off).toString());
            }
        }

        // As in the single live view: the admin password (or biometrics) gates the open-door
        // command, and the 143 reply reports the result.
        private void doorLock1Action() {
            if (camera != null) AdminPasswordAuth.getInstance(ActivityLiveViewQuad.this, camera).authenticateAndSend(1);
        }

        /**
         * Same flow as doorLock1Action, but it sends 2 for the second lock.
         */
        private void doorLock2Action() {
            if (camera != null) AdminPasswordAuth.getInstance(ActivityLiveViewQuad.this, camera).authenticateAndSend(2);
        }

        /**
         * Builds the PTZ dialog. The three record buttons are always active, but each go-to row is
         * wired and highlighted only when ptzPoints has that index and the point is enabled. For
         * example, a list of two points where only the first is enabled leaves rows 2 and 3
         * inactive.
         */
        private void showPtzDialog() {
            if (ptzPoints == null) {
                Log.w(logTag, "btnPtzOnClickListener, sensor list not ready.");
                return;
            }

            final int black = getResources().getColor(R.color.black);
            final Dialog builder = new Dialog(activity, R.style.ptzDialog);
            builder.setContentView(R.layout.ptz_control);
            builder.findViewById(R.id.btnRecordPoint1).setOnClickListener(
                    v -> { recordPtzPoint(0); builder.dismiss(); });
            builder.findViewById(R.id.btnRecordPoint2).setOnClickListener(
                    v -> { recordPtzPoint(1); builder.dismiss();});
            builder.findViewById(R.id.btnRecordPoint3).setOnClickListener(
                    v -> { recordPtzPoint(2); builder.dismiss(); });
            if (ptzPoints.size() > 0 && ptzPoints.get(0).isEnabled()) {
                ((ImageView) builder.findViewById(R.id.ivPtzPoint1)).setImageResource(R.drawable.btn_selor_point1);
                ((TextView) builder.findViewById(R.id.tvPtzPoint1)).setTextColor(black);
                builder.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(
                        v -> { goToPtzPoint(0); builder.dismiss(); });
            }
            if (ptzPoints.size() > 1 && ptzPoints.get(1).isEnabled()) {
                ((ImageView) builder.findViewById(R.id.ivPtzPoint2)).setImageResource(R.drawable.btn_selor_point2);
                ((TextView) builder.findViewById(R.id.tvPtzPoint2)).setTextColor(black);
                builder.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(
                        v -> { goToPtzPoint(1); builder.dismiss(); });
            }
            if (ptzPoints.size() > 2 && ptzPoints.get(2).isEnabled()) {
                ((ImageView) builder.findViewById(R.id.ivPtzPoint3)).setImageResource(R.drawable.btn_selor_point3);
                ((TextView) builder.findViewById(R.id.tvPtzPoint3)).setTextColor(black);
                builder.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(
                        v -> { goToPtzPoint(2); builder.dismiss(); });
            }
            // sensor calibration
            builder.findViewById(R.id.btnCalibration).setOnClickListener(v -> {
                builder.dismiss();
                if (camera == null) {
                    return;
                }
                else {
                    camera.sendCommand(16, 0);
                }
                ProgressDialog progress = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
                progress.setTitle("System Calibration");
                progress.setMessage("Please wait a moment...");
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMax(10);
                progress.setProgress(1);
                progress.setCancelable(false);
                progress.setProgressNumberFormat(null);
                progress.setProgressPercentFormat(null);
                progress.show();
                (new CalibrationTimerQuad(ActivityLiveViewQuad.this, 10000L, 1000L, progress)).start();
            });

            // Cancel
            builder.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(
                    v -> builder.dismiss());

            builder.findViewById(R.id.btnCalibration).setVisibility(View.GONE);
            builder.findViewById(R.id.btnCancelPtzSetting).setVisibility(View.GONE);
            builder.show();
        }

        /**
         * Sends command 13 with the slot index. Only a positive return marks the local point
         * enabled, so the go-to row for it is active the next time the dialog opens. An index
         * beyond the list still sends the command but changes no local state.
         */
        private void recordPtzPoint(int index) {
            if (camera == null) {
                return;
            }
            int command = camera.sendCommand(13, index);
            if (this.ptzPoints != null && index < ptzPoints.size()) {
                if (command > 0) {
                    ptzPoints.get(index).setEnabled(true);
                }
            }
        }

        /**
         * Sends command 12 with the slot index. The result is not checked.
         */
        private void goToPtzPoint(int index) {
            if (camera == null) {
                return;
            }
            camera.sendCommand(12, index);
        }

        /**
         * Used when this cell becomes the single enlarged view. Video restarts first, and audio is
         * reconnected only if sound was on.
         */
        void restartStream() {
            camera.startVideo();
            if (soundOn) {
                camera.reConnect();
            }
        }

        /**
         * Chooses exactly one visible renderer. hwDecode uses the spherical player, surface mode
         * uses textureLiveView, and otherwise liveView draws frames from the camera controller.
         * Each path gets the activity handler and message 100 with the channel, which is how a tap
         * reaches toggleSingleView.
         */
        private void bindStream(CameraDevice camera, int channel, boolean surface) {
            camera.setSurfaceMode(surface);
            if (hwDecode) {
                sphericalPlayer.attachDecoder(handler, 100, channel);
                sphericalPlayer.setVisibility(View.VISIBLE);
                liveView.setVisibility(View.GONE);
                textureLiveView.setVisibility(View.GONE);
            } else {
                sphericalPlayer.setVisibility(View.GONE);
                if (surface) {
                    if (liveView != null) {
                        liveView.setVisibility(View.GONE);
                    }
                    if (textureLiveView != null) {
                        textureLiveView.setVisibility(View.VISIBLE);
                        textureLiveView.attachStream(camera, handler, 100, channel);
                    }
                } else {
                    if (liveView != null) {
                        liveView.setVisibility(View.VISIBLE);
                        liveView.attachController(camera, 0);
                        // A tap goes to the handler as message 100, as textureLiveView's does.
                        liveView.setOnClickListener(v -> handler.obtainMessage(100, channel, 1).sendToTarget());
                    }
                    if (textureLiveView != null) {
                        textureLiveView.setVisibility(View.GONE);
                        // Removing the listener detaches textureLiveView from its surface
                        // callbacks while it is hidden.
                        textureLiveView.setSurfaceTextureListener(null);
                    }
                }
            }
        }

        /**
         * Loads the player's parameters from a raw resource. Rendering starts when the player's
         * texture becomes available and stops when it is destroyed. Returning false from
         * onSurfaceTextureDestroyed means the TextureView does not release the SurfaceTexture
         * itself.
         */
        private void setupSurface() {
            InputStream inputStream = getApplicationContext().getResources().
                    openRawResource(R.raw.setting_single);
            try {
                sphericalPlayer.setParameter(inputStream);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                    sphericalPlayer.startRendering(st, width, height, playHandler);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    sphericalPlayer.stopRendering();
                    return false;
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {}

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
            });
            sphericalPlayer.setVisibility(View.VISIBLE);
            // The player size is updated only when both new dimensions are positive and both
            // differ from the previous ones. For example, 960x540 to 1920x1080 updates it, but
            // 960x540 to 960x600 leaves it as it was. The ratio is 2 in single view and 1 in the
            // grid.
            cellView.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> {
                if (sphericalPlayer != null) {
                    if (view.getWidth() > 0 && view.getHeight() > 0 &&
                        view.getWidth() != oldR - oldL && view.getHeight() != oldB - oldT) {
                        sphericalPlayer.setViewSize(view.getWidth(), view.getHeight());
                        sphericalPlayer.setRatio(singleView ? 2 : 1);
                    }

                }
            });
        }

        /**
         * Inflates the controller stub once and reuses it on later attaches. The controller starts
         * hidden and is shown only for the enlarged cell. Each button is tagged with this cell,
         * and its visibility is set from one or two DeviceModel flags as coded below.
         */
        private void setupControls(DeviceModel descr) {
            if (controllerView == null) {
                controllerStub.setLayoutResource(R.layout.liveview_controller);
                controllerView = controllerStub.inflate();
            }
            controllerView.setVisibility(View.GONE);
            snapshotButton = controllerView.findViewById(R.id.txvSnapshot);
            if (snapshotButton != null) {
                snapshotButton.setTag(this);
                snapshotButton.setOnClickListener(snapshotClickListener);
                snapshotButton.setVisibility(descr.isNightMode() ? View.VISIBLE : View.GONE);
            }
            soundButton = controllerView.findViewById(R.id.btnSound);
            if (soundButton != null) {
                soundButton.setTag(this);
                soundButton.setOnClickListener(soundClickListener);
                soundButton.setVisibility(descr.isBasicMode() ? View.VISIBLE: View.GONE);
            }
            recButton = controllerView.findViewById(R.id.txvRec);
            if (recButton != null) {
                recButton.setTag(this);
                recButton.setOnClickListener(recClickListener);
                recButton.setVisibility(descr.isTimelapseSupported() ? View.VISIBLE : View.GONE);
            }
            ptzButton = controllerView.findViewById(R.id.txvPTZ);
            if (ptzButton != null) {
                ptzButton.setTag(this);
                ptzButton.setOnClickListener(ptzClickListener);
                ptzButton.setVisibility(descr.isMultiChannel() ? View.VISIBLE : View.GONE);
            }
            intercomButton = controllerView.findViewById(R.id.txvIntercomm);
            if (intercomButton != null) {
                intercomButton.setTag(this);
                intercomButton.setOnTouchListener(intercomTouchListener);
                intercomButton.setVisibility(descr.isSnapshotTriggered() ? View.VISIBLE : View.GONE);
            }
            lightButton = controllerView.findViewById(R.id.txvLight);
            if (lightButton != null) {
                lightButton.setTag(this);
                lightButton.setOnClickListener(lightClickListener);
                lightButton.setVisibility(descr.isTwoWay() || descr.isWatermarked() ?
                        View.VISIBLE : View.GONE);
                // Watermarked devices draw the light icon at once. Two-way devices wait for the
                // state reply (see applyCapabilities).
                if (descr.isWatermarked()) {
                    updateLightIcon();
                }
            }
            doorLock1Button = controllerView.findViewById(R.id.txvDoorLock1);
            if (doorLock1Button != null) {
                doorLock1Button.setTag(this);
                doorLock1Button.setOnClickListener(doorLock1ClickListener);
                doorLock1Button.setVisibility(descr.isAlarmEnabled() ? View.VISIBLE : View.GONE);
            }
            doorLock2Button = controllerView.findViewById(R.id.txvDoorLock2);
            if (doorLock2Button != null) {
                doorLock2Button.setTag(this);
                doorLock2Button.setOnClickListener(doorLock2ClickListener);
                doorLock2Button.setVisibility(descr.isUpgradable() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Acts only while a light request is pending, so a 193 message that arrives when nothing
         * is pending changes nothing. It adopts the reported state and re-enables the button.
         */
        private void applyLightState(boolean status) {
            if (lightPending) {
                lightPending = false;
                lightOn = status;
                lightButton.setOnClickListener(lightClickListener);
                updateLightIcon();
            }
        }

        private LiveCell() {
            super();
        }

        /**
         * The order matters. bindStream picks the renderer, setupControls finds lightButton, and
         * only then can applyCapabilities use lightButton and set up the player. hwDecode forces
         * surface mode regardless of the caller's flag.
         */
        private void attachCamera(CameraDevice camera, int channel, boolean surface) {
            this.camera = camera;
            if (!camera.isConnected()) {
                camera.setConnectMode(0);
            }
            this.channel = 1;
            startCount = 0;
            playbackOffset = 0;

            DeviceModel descr = camera.getCapabilities();
            hwDecode = descr.isHdSupported() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
            soundOn = descr.isStorageless();
            bindStream(camera, channel, hwDecode || surface);
            setupControls(descr);
            applyCapabilities(descr);
        }

        /**
         * Sends the capability-driven requests whose replies come back through onData and the
         * handler. For two-way devices without a watermark, the light button stays inert until
         * applyLightState runs for message 193.
         */
        private void applyCapabilities(DeviceModel descr) {
            if (hwDecode) {
                setupSurface();
            }
            if (descr.isCloudSupported()) {
                camera.requestArmState();
            }
            if (descr.isMultiChannel()) {
                camera.fetchSensorList();
            }
            if (descr.isWatermarked()) {
                updateLightIcon();
            } else if (descr.isTwoWay()) {
                lightButton.setOnClickListener(null);
                lightPending = true;
                camera.fetchMotionSetting();
            }
        }

        /**
         * Null-safe, because the controller exists only after setupControls has inflated it.
         */
        void setControllerVisibility(int visibility) {
            if (controllerView != null) {
                controllerView.setVisibility(visibility);
            }
        }

        void setCellVisibility(int visibility) {
            if (cellView != null) {
                cellView.setVisibility(visibility);
            }
        }
    }

    /**
     * Holds exactly four cells in the layout's order (cell 1 to cell 4). The position is what
     * message 100's arg1 selects in toggleSingleView.
     */
    private List<LiveCell> cells = null;
    /**
     * Calls tick(). onResume starts it with 1000 and onPause stops it.
     */
    protected RepeatingTask sessionHelper = new RepeatingTask(this);

    /**
     * Attached only in debug mode. It flips the shared showConnectFailInfo flag, which also makes
     * later startPlayVideo calls use view mode 0, and then redraws the cell's session text.
     */
    private View.OnLongClickListener longClickListener = v -> {
        LiveCell cell = (LiveCell) v.getTag();
        ActivityMain.showConnectFailInfo = !ActivityMain.showConnectFailInfo;
        updateSessionInfo(cell);
        return true;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (debug) {
                Log.d(logTag, "onKeyDown(): KeyEvent.KEYCODE_BACK");
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cells are stopped before the ticker, so the last ticks may still read cells whose camera has
     * just been cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTag, "onPause");
        stopCells();
        sessionHelper.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
        resumeCells();
        sessionHelper.start(1000);
    }

    /**
     * Sets the shared liveViewMode to 1, which the 5114 handler requires before showing record
     * state. Frame counts are zeroed, and the index is re-checked against the current camera list
     * so that an index that is now out of range is skipped.
     */
    private void resumeCells() {
        ActivityMain.liveViewMode = 1;
        for (int i = 0; i < cells.size(); ++i) {
            LiveCell cell = cells.get(i);
            cell.frameCount = 0;
            if (cell.segmentIndex >= 0 && cell.segmentIndex < DeviceManager.getInstance(activity).getCameras().size()) {
                startCell(i, cell);
            }
        }
    }

    private void stopCells() {
        if (debug) {
            Log.d(logTag, "quit(): ");
        }
        for (LiveCell cell: cells) {
            stopCell(cell);
        }
    }

    /**
     * Keeps the screen on and full screen, then binds the four layout cells. Intent extras
     * "segment0" to "segment3" give each cell's camera index, defaulting to -1 (empty).
     */
    private void initViews() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        cells = new ArrayList<>();
        setContentView(R.layout.liveview_landscape);
        liveViewImage = (ImageView) findViewById(R.id.liveview_img_quad);
        cells.add(bindCell(findViewById(R.id.liveViewCell1)));
        cells.add(bindCell(findViewById(R.id.liveViewCell2)));
        cells.add(bindCell(findViewById(R.id.liveViewCell3)));
        cells.add(bindCell(findViewById(R.id.liveViewCell4)));

        Intent intent = getIntent();
        for (int i = 0; i < cells.size(); ++i) {
            int index = intent.getIntExtra("segment" + i, -1);
            LiveCell cell = cells.get(i);
            cell.segmentIndex = index;
        }
    }

    /**
     * Required by ImageCallback. Images are not used here.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, Object tag) {
    }

    /**
     * With the 1000 ms period, the work runs every two seconds. Session text is written before the
     * new fps and bitrate are computed, so it shows the previous window's values. For example,
     * byte counters of 1,000,000 and then 1,400,000 give a bitrate of 200,000 bytes per second.
     */
    @Override
    public void tick() {
        ++frameCounter;
        if (frameCounter % 2 == 0) {
            frameCounter = 0;
            for (LiveCell cell: cells) {
                if (cell != null) {
                    updateSessionInfo(cell);
                    computeFrameRate(cell, 2);
                    if (cell.camera != null) {
                        cell.byteCounter = cell.camera.getAvBytesCounter();
                        cell.bitrate = (cell.byteCounter - cell.lastByteCounter) / 2;
                        cell.lastByteCounter = cell.byteCounter;
                    }
                }
            }
        }
    }

    /**
     * Writes nothing until the connection type is known. With session info enabled, the text reads
     * like "Direct, N=3, 25.0FPS, <rate>/s" plus net-speed and FIFO lines. Otherwise the layout is
     * hidden and the text carries a quality label instead of figures.
     */
    private void updateSessionInfo(LiveCell cell) {
        if (cell == null) {
            return;
        }
        String intro;
        if (cell.connectionType == 0) {
            intro = getText(R.string.Direct_Connection).toString();
        } else if (cell.connectionType == 1) {
            intro = getText(R.string.Relay_Connection).toString();
        } else {
            return;
        }
        String info;
        if (CommonSettingsActivity.isSessionInfoEnabled()) {
            cell.sessionInfoLayout.setVisibility(View.VISIBLE);
            String bytes = ByteUtil.formatBytes(cell.bitrate, true);
            info = String.format(Locale.US, "%s, N=%d, %sFPS, %s/s", intro, cell.displayCount, formatFps(cell.fps), bytes);
            if (cell.camera != null) {
                bytes = ByteUtil.formatBytes(cell.camera.getNetSpeed(), true);
                info += "\nNet speed:" + bytes;
                bytes = "FIFO video:" + cell.camera.getVideoFifoCount() + " audio:" + cell.camera.getVideoFifoCount();
                info += "\n" + bytes;
            }
        } else {
            cell.sessionInfoLayout.setVisibility(View.INVISIBLE);
            String quality = qualityLabel(cell.fps);
            info = String.format(Locale.US, "%s, N=%d, %s", intro, cell.displayCount, quality);
        }
        cell.sessionInfoText.setText(info);
    }

    /**
     * The activity registers as state and data listener before attaching and playing, so callbacks
     * produced by playVideo reach the handler. A null entry in the camera list leaves the cell
     * idle.
     */
    private void startCell(int index, LiveCell cell) {
        CameraDevice camera = (CameraDevice) DeviceManager.getInstance(activity).getCameras().get(cell.segmentIndex);
        if (camera == null) {
            return;
        }
        camera.addStateListener(this);
        camera.addDataListener(this);
        cell.attachCamera(camera, index, camera.isHwH264());
        startPlayVideo(camera, cell.channel, cell.startCount, cell.playbackOffset);
    }

    /**
     * Looks up all of a cell's views inside one cell layout. A null view yields a cell with no
     * views. The session-info layout is tagged with the cell for the debug long-click listener.
     */
    private LiveCell bindCell(View view) {
        LiveCell cell = new LiveCell();
        if (view != null) {
            cell.cellView = view;
            cell.frameRoot = view.findViewById(R.id.liveCellFrameRoot);
            cell.frameRoot.setBackgroundColor(getResources().getColor(R.color.black));
            cell.intercomIcon = view.findViewById(R.id.liveCellUsingIntercom);
            cell.recordingIcon = view.findViewById(R.id.liveCellRecordingNow);
            cell.offlineView = (LinearLayout) view.findViewById(R.id.liveCellOffline);
            cell.resolutionText = (TextView) view.findViewById(R.id.liveCellResolution);
            cell.sessionInfoText = (TextView) view.findViewById(R.id.liveCellSessionInfo);
            cell.liveView = (TouchedView) view.findViewById(R.id.liveCellTochvLiveView);
            cell.textureLiveView = (TouchedTextureView) view.findViewById(R.id.liveCellTochvHwDecodeLiveView);
            cell.sphericalPlayer = view.findViewById(R.id.spherical_video_player);
            cell.controllerStub = (ViewStub) view.findViewById(R.id.layout_stub);
            cell.sessionInfoLayout = (LinearLayout) view.findViewById(R.id.liveCellSessionInfoSet);
            cell.sessionInfoLayout.setTag(cell);
            if (debug) {
                cell.sessionInfoLayout.setOnLongClickListener(longClickListener);
            }
        }
        return cell;
    }

    /**
     * View mode 0 is used while showConnectFailInfo is set or one cell is enlarged, and 3
     * otherwise. streaming is set here and cleared in stopCell.
     */
    private void startPlayVideo(CameraDevice camera, int channel, int startCount, long playbackOffset) {
        if (camera != null) {
            camera.streaming = true;
            camera.playVideo(channel, (ActivityMain.showConnectFailInfo || singleView)? 0 : 3,
                    (byte) startCount, playbackOffset, false);
        } else {
            Log.w(logTag, "startPlayVideo, camera == null");
        }
    }

    /**
     * Reposts the callback to the handler: what is the message code, the two values become arg1
     * and arg2, and the camera becomes obj so that findCell can locate the cell.
     */
    @Override
    public void onProgress(int what, Object camera, int value0, int value1) {
        handler.obtainMessage(what, value0, value1, camera).sendToTarget();
    }

    /**
     * Byte data travels in the message's Bundle under "data". With no data no Bundle is set, and
     * handleMessage then reads null.
     */
    @Override
    public void onData(int what, Object camera, byte[] data) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = camera;
        if (data != null) {
            Bundle item = new Bundle();
            item.putByteArray("data", data);
            msg.setData(item);
        }
        handler.sendMessage(msg);
    }

    /**
     * Tears down the renderer that bindStream chose, then removes both listeners so that no
     * further callbacks arrive for this cell. Stop errors are logged and ignored. Clearing camera
     * makes findCell stop matching messages from that device.
     */
    private void stopCell(LiveCell cell) {
        if (cell.camera == null) {
            return;
        }
        if (cell.hwDecode) {
            cell.sphericalPlayer.stopRendering();
        } else if (cell.camera.isHwH264()) {
            if (cell.textureLiveView != null) {
                cell.textureLiveView.release();
                cell.textureLiveView.setSurfaceTextureListener(null);
            }
        } else {
            if (cell.liveView != null) {
                cell.liveView.detachController();
            }
        }
        if (cell.camera != null) {
            cell.camera.removeDataListener(this);
            cell.camera.removeStateListener(this);
            if (cell.camera.isConnected()) {
                try {
                    // stopAV and stopAudio run only on a connected camera. An exception from
                    // either is logged and teardown goes on.
                    cell.camera.stopAV();
                    cell.camera.stopAudio();
                } catch (Exception e) {
                    Log.e(logTag, "Fail to stop AV while Back To Device List");
                }
            }
        }
        if (cell.camera != null) {
            cell.camera.streaming = false;
        }
        cell.camera = null;
    }

    /**
     * Acts only on a single tap (count 1) at a valid cell position. Entering single view shows
     * only the tapped cell with its controls, restarts its stream and stops video on the others.
     * Leaving it shows all cells without controls, sets view mode 3 and stops audio on every
     * attached camera.
     */
    private void toggleSingleView(int index, int count) {
        if (index < 0 || index >= cells.size()) {
            return;
        }
        if (count != 1) {
            return;
        }
        if (singleView) {
            singleView = false;
            if (liveViewImage != null) {
                liveViewImage.setVisibility(View.VISIBLE);
            }
            for (LiveCell cell: cells) {
                cell.setCellVisibility(View.VISIBLE);
                cell.setControllerVisibility(View.GONE);
                if (cell.camera != null) {
                    cell.camera.setViewMode(3);
                    cell.camera.stopAudio();
                }
            }
        } else {
            singleView = true;
            if (liveViewImage != null) {
                liveViewImage.setVisibility(View.GONE);
            }
            int pos = 0;
            for (LiveCell cell: cells) {
                cell.setCellVisibility(index == pos ? View.VISIBLE : View.GONE);
                cell.setControllerVisibility(index == pos ? View.VISIBLE : View.GONE);
                if (cell.camera != null) {
                    if (index == pos) {
                        cell.restartStream();
                    } else {
                        cell.camera.stopVideo();
                    }
                }
                pos += 1;
            }
        }
    }

    /**
     * The error id and parameter become arg1 and arg2, so error codes are dispatched through the
     * same switch as progress codes.
     */
    @Override
    public void onError(int what, Object camera, int id, int param) {
        handler.obtainMessage(what, id, param, camera).sendToTarget();
    }

    /**
     * Runs on the thread that created handler, which is the activity's thread. cell is null when
     * no attached cell owns the camera, which is why most cases check it. Unhandled codes return
     * false.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LiveCell cell = findCell((CameraDevice) msg.obj);
            Bundle bundle = msg.getData();
            byte[] data = bundle != null ? bundle.getByteArray("data") : null;
            switch(msg.what) {
                case 5099:
                    if (cell != null) {
                        updateOfflineState(cell, msg.what);
                        Log.d(logTag, "handler, CONN_INFO_CONNECTED");
                    }
                    break;
                // Codes 5002 to 5005 only refresh the offline overlay from the camera's net info.
                case 5002:
                case 5003:
                case 5004:
                case 5005:
                    if (cell != null) {
                        updateOfflineState(cell, msg.what);
                    }
                    break;
                // After updating the overlay, a closed session is reported to the camera through
                // abnormalDisconnect.
                case 5006:
                    if (cell != null) {
                        updateOfflineState(cell, msg.what);
                        Log.e(logTag, "handler, CONN_INFO_SESSION_CLOSED");
                        if (cell.camera != null) {
                            cell.camera.abnormalDisconnect();
                        }
                    }
                    break;
                case 5213:
                    if (cell != null) {
                        cell.offlineView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 5116:
                    Log.w(logTag, "handler, INFO_TRY_AGAIN_LATER");
                    break;
                // The resolution changes only when both reported dimensions are positive and both
                // differ from the stored ones. For example, 1280x720 to 1920x1080 updates it, but
                // 1280x720 to 1280x960 keeps 1280x720.
                case 5112:
                    if (cell != null && msg.arg1 > 0 && (msg.arg1 != cell.videoWidth)) {
                        if (msg.arg2 > 0 && (msg.arg2 != cell.videoHeight)) {
                            Log.i(logTag,   "AV_RESOLUTION changed, current:" + cell.videoWidth + "x" + cell.videoHeight +
                                            " new:" + msg.arg1 + "x" + msg.arg2);
                            cell.videoWidth = msg.arg1;
                            cell.videoHeight = msg.arg2;
                        }
                    }
                    if (cell != null && cell.videoWidth != 0 && cell.videoHeight != 0) {
                        String info = String.format(Locale.US, "%dX%d", cell.videoWidth, cell.videoHeight);
                        cell.resolutionText.setText(info);
                    }
                    break;
                // Stores the counter and the connection type. The resolution text is shown once it
                // is known, and otherwise the session text is refreshed.
                case 5111:
                    if (cell != null) {
                        cell.displayCount = msg.arg1;
                        cell.connectionType = msg.arg2;
                        if (cell.videoWidth != 0 && cell.videoHeight != 0) {
                            String info = String.format(Locale.US, "%dX%d", cell.videoWidth, cell.videoHeight);
                            cell.resolutionText.setText(info);
                        } else {
                            updateSessionInfo(cell);
                        }
                    }
                    break;
                // Applies only in liveViewMode 1 (set by resumeCells). The icon shows when the
                // state is 1 and the device supports timelapse or has an SD card.
                case 5114:
                    if (ActivityMain.liveViewMode == 1 && cell != null) {
                        cell.recordState = msg.arg2;
                        int visibility = View.INVISIBLE;
                        if (cell.recordState == 1 &&
                                (cell.camera.getCapabilities().isTimelapseSupported() ||
                                        cell.camera.hasSdCard())) {
                            visibility = View.VISIBLE;
                        }
                        cell.recordingIcon.setVisibility(visibility);
                    }
                    break;
                // Keeps the first three sensor records as the PTZ points used by showPtzDialog.
                case 181:
                    if (data != null && cell != null) {
                        SensorRecordParser parser = new SensorRecordParser();
                        cell.ptzPoints = parser.parseFirstThree(data);
                    }
                    break;
                // Sent once per displayed frame. It hides the offline overlay and counts the frame
                // for computeFrameRate.
                case 5115:
                    if (cell != null) {
                        if (cell.offlineView.getVisibility() == View.VISIBLE) {
                            cell.offlineView.setVisibility(View.GONE);
                        }
                        countFrame(cell);
                    }
                    break;
                case 100:
                    toggleSingleView(msg.arg1, msg.arg2);
                    break;
                // Byte 2 of the reply gives the door-lock result: 0 shows the rejected toast, 1
                // the granted toast, and any other value nothing.
                case 143:
                    if (data != null) {
                        if (data[2] == 0) {
                            Toast.makeText(activity, R.string.toast_rvdp_door_lock_action_rejected, Toast.LENGTH_SHORT).show();
                        } else if (data[2] == 1) {
                            Toast.makeText(activity, R.string.toast_rvdp_door_lock_action_granted, Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                // Needs at least 32 bytes to parse. A status of 3 or more shows a modal
                // connection-full tip, and its OK button stops every cell.
                case 101:
                    if (data != null && data.length >= 32) {
                        NetworkInfo2 info = new NetworkInfo2(data, 0);
                        if (info.getStatus() >= 3) {
                            AlertDialog alert = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                                    .setMessage(R.string.tips_connection_full)
                                    .setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> {
                                        stopCells();
                                    })
                                    .create();
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        }
                    }
                    break;
                // A parsed value of 1 means the light is on. Execution then continues into case
                // 8's break.
                case 193:
                    ByteValue value = new ByteValue();
                    if (data != null) {
                        value.parse(data);
                    }
                    if (data != null && cell != null) {
                        cell.applyLightState(value.getValue() == 1);
                    }
                case 8:
                    break;

                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Must stay declared after handlerCallback, because field initializers run in order and an
     * earlier declaration would pass a null callback.
     */
    private Handler handler = new Handler(handlerCallback);

    /**
     * A net-info value below 5099 clears the cell's texts, hides the recording icon and shows the
     * offline overlay. Any other value hides the overlay. Cells without a camera are left
     * unchanged.
     */
    private void updateOfflineState(LiveCell cell, int msg) {
        if (cell.camera != null) {
            if (cell.camera.getNetInfo < 5099) {
                cell.resolutionText.setText("");
                cell.sessionInfoText.setText("");
                cell.offlineView.setVisibility(View.VISIBLE);
                cell.recordingIcon.setVisibility(View.INVISIBLE);
            } else {
                cell.offlineView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Matches by reference and returns the first cell showing that camera, or null once stopCell
     * has cleared it.
     */
    private LiveCell findCell(CameraDevice camera) {
        for (LiveCell cell: cells) {
            if (cell.camera == camera) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Uses the same lock as computeFrameRate's block, so a count cannot fall between the read and
     * the reset.
     */
    private synchronized void countFrame(LiveCell cell) {
        ++cell.frameCount;
    }

    /**
     * interval is the window in seconds. For example, 50 frames over 2 gives 25.0 fps. Zero or
     * negative intervals leave fps unchanged.
     */
    private void computeFrameRate(LiveCell cell, int interval) {
        if (interval <= 0)
            return;
        synchronized (this) {
            int count = cell.frameCount;
            double fps = 1.0 * count / interval;

            cell.fps = fps;
            cell.frameCount = 0;
        }
    }

    // get the quality text by frame rate
    private String qualityLabel(double fps) {
        // Up to and including 5 fps is Poor, above 5 and below 15 is Normal, and 15 or more is
        // Good. For example, 5.0 gives Poor and 5.5 gives Normal.
        String quality = getText(R.string.Poor).toString();
        if (fps > 5 && fps < 15) {
            quality = getText(R.string.Normal).toString();
        } else if (fps >= 15) {
            quality = getText(R.string.Good).toString();
        }
        return quality;
    }

    /**
     * Always uses one decimal with US formatting, so 12.46 becomes "12.5" regardless of the device
     * locale.
     */
    private String formatFps(double fps) {
        return String.format(Locale.US, "%.1f", fps);
    }
}
