/*
 * Plays back a recorded camera video in a TextureView or in a spherical player. The source is
 * either a finished file in the camera's SD directory (type 4) or a download file the camera fills
 * while record playback runs. onCreate looks up the camera and picks a render path. When that path
 * has a surface, playVideoAfterCheckCameraPlay opens the local file or asks the camera to start
 * record playback, then starts a one-second 2002 tick on the handler. Camera events come in
 * through onData and are replayed on the handler, which tracks received versus total bytes. For
 * the download case it auto-starts playback and pauses or resumes to keep a lead of data ahead of
 * the play position. MediaPlayer callbacks set the isPrepared, hasVideoSize and isCompleted flags
 * that gate startPlayer. Message 2001 finishes the activity, and onDestroy then releases the
 * player, camera, surface and server.
 */
package com.velvalia.liveview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.CircleProgressBar;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.AlertUtils;

import app.device.protocol.DateUtil;
import app.device.protocol.NetworkInfo2;
import app.device.protocol.StorageInfo;

import app.camera.DataListener;
import app.camera.DeviceBase;
import app.camera.DeviceManager;

import app.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements DataListener so the camera layer can push events in through onData, and the
 * MediaPlayer listener interfaces so this one object receives the prepare, size, buffering,
 * completion and error callbacks for whichever player playVideo creates.
 */
public class VideoPlayback extends Activity implements DataListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "MP4 PlayBack";

    private TextView titleText;
    private TextView cameraNameText;
    private TextView connectStatusText;
    private TextView ratio;
    private TextView soundText;
    private TextView timeStartText;
    private TextView timeEndText;
    private RelativeLayout videoBufferFrameLayout;
    private ProgressBar progressBar;
    private CircleProgressBar bufferProgressBar;
    private Button snapshotBtn;
    private Button soundBtn;
    private ImageView playPauseStatusImage;
    private ImageView fullversionImage;
    /**
     * Created only for non-local playback when useHttpServer is set; stopped in onDestroy.
     */
    private HttpServer httpServer;
    private Context context;
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private SphericalVideoPlayer sphericalPlayer;
    private OrientationEventListener orientationListener;
    /**
     * Comes either from the TextureView's SurfaceTexture or from the spherical player's decode
     * surface (message 1); playVideo hands it to the MediaPlayer and onDestroy releases it.
     */
    private Surface surface;
    private AudioManager audioManager;
    /**
     * Stays null when the intent index is out of range; getVideoPath and
     * playVideoAfterCheckCameraPlay use it directly, so they assume onCreate found a camera.
     */
    private DeviceBase camera = null;
    /**
     * Tracks the orientation this activity last requested, not the physical one.
     */
    private boolean isLandscape = false;
    /**
     * Set by the full-screen button so the orientation listener does not immediately undo the
     * forced rotation.
     */
    private boolean isManualRotate = false;
    /**
     * Cleared when the button forces landscape; set again once the sensor reports a landscape
     * angle, after which sensor-driven rotation resumes.
     */
    private boolean sensorLandscapeReached = true;
    /**
     * Cleared when the button forces portrait; set again once the sensor reports a portrait angle.
     */
    private boolean sensorPortraitReached = true;
    /**
     * Only set by a non-zero width and height in onVideoSizeChanged; onPrepared starts playback
     * only when it is true.
     */
    private boolean hasVideoSize = false;
    /**
     * Starts true, so startPlayer refuses to run until the local-file path or the tick's resume
     * branch clears it; the tick sets it again when the data lead runs short.
     */
    private boolean isBuffering = true;
    /**
     * Guards playVideo against building a second player; resetPlayerState clears it when the
     * player is released.
     */
    private boolean isPrepared = false;
    /**
     * Once true, the tick stops buffer management and will not restart the player.
     */
    private boolean isCompleted = false;
    /**
     * Set once by stopCamera; it stops the 2002 tick from rescheduling and blocks local playback
     * from starting.
     */
    private boolean isStopped = false;
    private boolean soundEnabled = true;
    /**
     * True between onPause and onResume; blocks both onPrepared and the buffer-resume branch from
     * starting playback.
     */
    private boolean isPaused = false;
    /**
     * Distinguishes a pause from the button from a buffering pause, so the tick does not resume a
     * video the user paused.
     */
    private boolean pausedByUser = false;
    /**
     * When true, the player reads a localhost URL on port 8080 instead of a file path, and
     * onCreate starts the server that serves the camera's SD directory.
     */
    private boolean useHttpServer = false;
    private boolean isSpherical = false;
    private int camIndex = 0;
    /**
     * Recording timestamp from the intent; DateUtil turns it into the file name, and it is also
     * passed to startRecordPlayback.
     */
    private long playbackTime = 0L;
    /**
     * 4 means a local finished file; 2 enables the download buffering logic in the 2002 tick; the
     * intent default is 1.
     */
    private int liveViewType = 4;
    /**
     * Total bytes from the record-0 (PLAY_START) response; until it arrives getReceivedPercent
     * reports 0.
     */
    private int totalSize = 0;
    /**
     * Bytes received so far, taken from record-15 responses.
     */
    private int receivedSize = 0;
    /**
     * Duration in milliseconds read from the file's metadata; 0 until it has been read.
     */
    private int videoDuration = 0;
    /**
     * Play position as a percentage (0 to 100) of the duration, updated by each tick.
     */
    private double percentPlay = 0.0d;
    /**
     * Received bytes as a whole-number percentage of totalSize, stored as a double.
     */
    private double percentRead = 0.0d;
    private LinearLayout rootLayout = null;
    private LinearLayout viewLayout = null;
    private LinearLayout controllerLayout = null;
    /**
     * Runs on the main thread, so every UI and playback-state change goes through it; onData posts
     * camera events here and message 2002 reposts itself every second.
     */
    @SuppressLint({"HandlerLeak"})
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // onData puts any payload into the Bundle under "data"; messages sent without one,
            // such as 2001 and 2002, leave bArr null.
            byte[] bArr = null;
            Bundle data = message.getData();
            if (data != null) {
                bArr = data.getByteArray("data");
            }
            int i = message.what;
            // Message 1 supplies the spherical player's decode surface. It plays the same role as
            // onSurfaceTextureAvailable in the plain-view path, and this handler is the one passed
            // to startRendering.
            if (i == 1) {
                VideoPlayback videoPlayback = VideoPlayback.this;
                videoPlayback.surface = videoPlayback.sphericalPlayer.getVideoDecodeSurface();
                VideoPlayback.this.playVideoAfterCheckCameraPlay();
            } else if (i == 8) {
                // Responses are ignored in live-view modes 1 and 3 and when the payload is shorter
                // than the 12 bytes StorageInfo is built from.
                if (!(ActivityMain.liveViewMode == 1 || ActivityMain.liveViewMode == 3 || bArr == null || bArr.length < 12)) {
                    StorageInfo storageInfo = new StorageInfo(bArr, 0);
                    if (storageInfo.getRecordId() == 15) {
                        // Record 15 reports progress: its capacity field is the byte count
                        // received, and its type field drives the secondary (download) bar
                        // directly.
                        VideoPlayback.this.receivedSize = storageInfo.getCapacity();
                        if (VideoPlayback.this.progressBar != null) {
                            VideoPlayback.this.progressBar.setSecondaryProgress(storageInfo.getType());
                        }
                    } else if (storageInfo.getRecordId() == 0) {
                        // Once the total is known, getReceivedPercent starts reporting real values
                        // and auto-play can trigger.
                        VideoPlayback.this.totalSize = storageInfo.getUsed();
                        Log.i(TAG, "RECORD_PLAYCONTROL_RESP, PLAY_START total size:" + VideoPlayback.this.totalSize);
                    } else if (storageInfo.getRecordId() == 4) {
                        Log.i(TAG, "RECORD_PLAYCONTROL_RESP, PLAY_END");
                    } else if (storageInfo.getRecordId() == 21) {
                        Log.e(TAG, "RECORD_PLAYCONTROL_RESP, DOWNLOAD_FAILURE");
                    }
                }
            } else if (i == 101) {
                // Needs at least 32 bytes for NetworkInfo2; a status of 3 or more shows the
                // connection-full dialog.
                if (bArr != null && bArr.length >= 32 && new NetworkInfo2(bArr, 0).getStatus() >= 3) {
                    // The OK button only dismisses the dialog, and a touch outside it cannot
                    // cancel it.
                    AlertDialog create = new AlertDialog.Builder(VideoPlayback.this.context, 3).setMessage(R.string.tips_connection_full).setPositiveButton(TextUtil.format(VideoPlayback.this.getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create();
                    create.setCanceledOnTouchOutside(false);
                    create.show();
                }
            } else if (i == 5099 || i == 5111) {
                // handled by the default processing below
            } else if (i == 5213) {
                // Reveals the offline panel of the shared live-view layout.
                VideoPlayback.this.findViewById(R.id.linoutOffline).setVisibility(View.VISIBLE);
            } else if (i == 2001) {
                // The back button, back key, completion and errors all post 2001 with a delay
                // rather than finishing directly.
                VideoPlayback.this.finish();
            } else if (i == 2002) {
                // The one-second tick keeps running until stopCamera sets isStopped.
                if (!VideoPlayback.this.isStopped) {
                    if (VideoPlayback.this.mediaPlayer != null && VideoPlayback.this.isPrepared) {
                        // Adding 1 avoids dividing by zero for a 0 duration and keeps the end just
                        // under 100%. For example, position 60000 of duration 60000 gives
                        // 6,000,000 / 60001 ≈ 99.998, shown as 99, which is why onCompletion bumps
                        // 99 to 100.
                        int duration = VideoPlayback.this.mediaPlayer.getDuration() + 1;
                        int currentPosition = VideoPlayback.this.mediaPlayer.getCurrentPosition();
                        VideoPlayback.this.percentPlay = ((double) currentPosition) * 100.0d / ((double) duration) * 1.0d;
                        if (VideoPlayback.this.progressBar != null && VideoPlayback.this.percentPlay <= 100.0d) {
                            VideoPlayback.this.progressBar.setProgress((int) VideoPlayback.this.percentPlay);
                        }
                        VideoPlayback.this.timeStartText.setText(VideoPlayback.this.formatTime(VideoPlayback.this.mediaPlayer.getCurrentPosition()));
                    }
                    // Buffer management applies only to the download type (2) and stops once
                    // playback completes.
                    if (VideoPlayback.this.liveViewType == 2 && !VideoPlayback.this.isCompleted) {
                        VideoPlayback.this.percentRead = VideoPlayback.this.getReceivedPercent();
                        // No player exists yet, so the circle shows progress toward the auto-play
                        // threshold. For example, read 30%, play 0% and threshold 45 give 3000 /
                        // 45 = 66.
                        if (VideoPlayback.this.mediaPlayer == null && !VideoPlayback.this.isPrepared) {
                            int videoAutoPlayThreshold = VideoPlayback.this.getVideoAutoPlayThreshold();
                            double d3 = (VideoPlayback.this.percentRead - VideoPlayback.this.percentPlay) * 100.0d;
                            double d4 = (double) videoAutoPlayThreshold;
                            VideoPlayback.this.bufferProgressBar.setProgress((int) (d3 / d4));
                            Log.v(TAG, "Check auto start play, read pos=" + VideoPlayback.this.percentRead + " auto pos=" + videoAutoPlayThreshold + " total bytes " + VideoPlayback.this.receivedSize + "read/" + VideoPlayback.this.totalSize + "size");
                            // Once the threshold is reached, playVideo creates the player. After
                            // that mediaPlayer is non-null, so this branch never runs again.
                            if (VideoPlayback.this.percentRead >= d4) {
                                VideoPlayback videoPlayback4 = VideoPlayback.this;
                                videoPlayback4.playVideo(videoPlayback4.getVideoPath());
                            }
                        } else if (VideoPlayback.this.mediaPlayer != null && VideoPlayback.this.mediaPlayer.isPlaying()) {
                            // pause until enough data is buffered ahead of the play position
                            if (((int) VideoPlayback.this.percentRead) < 100 && VideoPlayback.this.percentRead - VideoPlayback.this.percentPlay <= 20) {
                                // A lead of 20 points or less while data is still arriving
                                // triggers the pause. For example, read 50 and play 31 leave a
                                // lead of 19, so playback pauses and isBuffering blocks
                                // startPlayer.
                                VideoPlayback.this.isBuffering = true;
                                VideoPlayback.this.pausePlayer();
                            }
                        } else if (VideoPlayback.this.mediaPlayer != null && !VideoPlayback.this.mediaPlayer.isPlaying()) {
                            // The circle shows the lead above 20 on a 5-point scale. For example,
                            // a lead of 23 gives (3 × 100) / 5 = 60, and the bar is full when
                            // playback can resume.
                            double d11 = VideoPlayback.this.percentRead - VideoPlayback.this.percentPlay;
                            double d12 = 20;
                            double d8 = 0.0d;
                            if (d11 - d12 > 0.0d) {
                                d8 = VideoPlayback.this.percentRead - VideoPlayback.this.percentPlay - d12;
                            }
                            double d13 = d8 * 100.0d;
                            double d14 = 5;
                            VideoPlayback.this.bufferProgressBar.setProgress((int) (d13 / d14));
                            if (VideoPlayback.this.videoBufferFrameLayout.getVisibility() != View.VISIBLE) {
                                VideoPlayback.this.videoBufferFrameLayout.setVisibility(View.VISIBLE);
                            }
                            // Resuming needs a lead of 25, while pausing happens at 20 or less;
                            // the gap keeps playback from toggling every tick. A finished download
                            // (100%) always resumes.
                            if (((int) VideoPlayback.this.percentRead) == 100 || VideoPlayback.this.percentRead - VideoPlayback.this.percentPlay >= 25) {
                                VideoPlayback.this.isBuffering = false;
                                VideoPlayback.this.videoBufferFrameLayout.setVisibility(View.INVISIBLE);
                                // The buffer state is cleared even when a user or activity pause
                                // blocks the restart, so a later press of play can start the
                                // player.
                                if (!VideoPlayback.this.isCompleted && !VideoPlayback.this.isPaused && !VideoPlayback.this.pausedByUser) {
                                    VideoPlayback.this.startPlayer();
                                }
                            }
                        }
                    }
                    // stopCamera may have run during this tick, so the flag is checked again
                    // before rescheduling.
                    if (!VideoPlayback.this.isStopped) {
                        VideoPlayback.this.handler.sendEmptyMessageDelayed(2002, 1000L);
                    }
                }
            } else {
                // every connection failure reports the session-closed status
                switch (i) {
                    // Codes 5003, 5004 and 5005 fall through into 5002's break. Any code not
                    // handled anywhere takes default, which passes the message to the base Handler
                    // and returns without finishing the activity.
                    case 5003:
                        VideoPlayback.this.getText(R.string.info_connect_wrong_did).toString();
                    case 5004:
                        VideoPlayback.this.getText(R.string.info_connect_wrong_pwd).toString();
                    case 5005:
                        VideoPlayback.this.getText(R.string.info_connect_fail).toString();
                    case 5002:
                        VideoPlayback.this.getText(R.string.tips_no_network).toString();
                        break;
                    case 5006:
                        break;
                    default:
                        super.handleMessage(message);
                        return;
                }
                String charSequence = VideoPlayback.this.getText(R.string.info_session_closed).toString();
                Log.w(TAG, "Connect failure, status:" + charSequence);
                if (VideoPlayback.this.connectStatusText != null) {
                    VideoPlayback.this.connectStatusText.setTextColor(VideoPlayback.this.getResources().getColor(R.color.status_disconnected));
                    VideoPlayback.this.connectStatusText.setText(charSequence);
                }
                // 1 is Toast.LENGTH_LONG; the toast stays visible after finish because it is shown
                // through the application.
                Toast.makeText(VideoPlayback.this.context, charSequence, 1).show();
                VideoPlayback.this.finish();
            }
            // Every branch that does not return reaches this base-class call.
            super.handleMessage(message);
        }
    };
    private View.OnClickListener backButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The half-second delay lets the press feedback show before finish.
            VideoPlayback.this.handler.sendEmptyMessageDelayed(2001, 500L);
        }
    };
    private View.OnClickListener snapshotListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Snapshots go to a "snapshot" folder at the root of external storage; if creating it
            // throws SecurityException, the method returns with no message.
            if (ActivityLiveView.isExternalStorageMounted()) {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot");
                if (!file.exists()) {
                    try {
                        file.mkdir();
                    } catch (SecurityException unused) {
                        return;
                    }
                }
                String str = file.getAbsoluteFile().toString() + "/" + ActivityLiveView.getFileName();
                // Reads the current frame from whichever view is rendering; a null bitmap is
                // treated as a failed save.
                Bitmap bitmap = VideoPlayback.this.isSpherical ? VideoPlayback.this.sphericalPlayer.getBitmap() : VideoPlayback.this.textureView.getBitmap();
                if (bitmap != null ? ActivityLiveView.saveBitmap(str, bitmap) : false) {
                    // The scan registers the new image with the media store; the completion
                    // callback does nothing.
                    MediaScannerConnection.scanFile(VideoPlayback.this, new String[]{str}, null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String str, Uri uri) {
                        }
                    });
                    VideoPlayback videoPlayback = VideoPlayback.this;
                    AlertUtils.showToast(videoPlayback, videoPlayback.getText(R.string.tips_snapshot1).toString());
                    return;
                }
                VideoPlayback videoPlayback2 = VideoPlayback.this;
                // Storage was mounted but the bitmap was missing or could not be saved.
                AlertUtils.showToast(videoPlayback2, videoPlayback2.getText(R.string.tips_snapshot0).toString());
                return;
            }
            VideoPlayback videoPlayback3 = VideoPlayback.this;
            // External storage is not mounted, so nothing is attempted.
            AlertUtils.showToast(videoPlayback3, videoPlayback3.getText(R.string.tips_save1).toString());
        }
    };
    private View.OnClickListener playPauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Needs both a camera and a player. Pressing play while buffering only clears
            // pausedByUser, because startPlayer still refuses until the tick resumes playback.
            DeviceBase deviceBase = VideoPlayback.this.camera;
            if (deviceBase != null && VideoPlayback.this.mediaPlayer != null) {
                if (VideoPlayback.this.mediaPlayer.isPlaying()) {
                    VideoPlayback.this.pausedByUser = true;
                    VideoPlayback.this.pausePlayer();
                    return;
                }
                VideoPlayback.this.pausedByUser = false;
                VideoPlayback.this.startPlayer();
            }
        }
    };
    private View.OnClickListener soundListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Toggling needs a camera; applySoundState flips both the button look and the system
            // mute.
            if (VideoPlayback.this.camera != null) {
                VideoPlayback videoPlayback = VideoPlayback.this;
                videoPlayback.soundEnabled = !videoPlayback.soundEnabled;
                VideoPlayback videoPlayback2 = VideoPlayback.this;
                videoPlayback2.applySoundState(videoPlayback2.soundEnabled);
            }
        }
    };
    private View.OnClickListener fullScreenListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Requests portrait (1) or landscape (0) and clears the matching sensor flag. The
            // orientation listener then keeps the forced orientation until the phone is physically
            // turned that way.
            VideoPlayback.this.isManualRotate = true;
            if (VideoPlayback.this.isLandscape) {
                VideoPlayback.this.setRequestedOrientation(1);
                VideoPlayback.this.isLandscape = false;
                VideoPlayback.this.sensorPortraitReached = false;
                return;
            }
            VideoPlayback.this.setRequestedOrientation(0);
            VideoPlayback.this.isLandscape = true;
            VideoPlayback.this.sensorLandscapeReached = false;
        }
    };

    /**
     * Mutes or unmutes stream 3 (STREAM_MUSIC) for the whole device, not just this player, which
     * is why onPause unmutes it.
     */
    private void applySoundState(boolean z2) {
        if (z2) {
            this.soundBtn.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
            this.soundText.setText(R.string.mute);
            this.audioManager.setStreamMute(3, false);
            return;
        }
        this.soundBtn.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
        this.soundText.setText(R.string.unmute);
        this.audioManager.setStreamMute(3, true);
    }

    /**
     * Integer percent, truncated. For example, 2,500,000 of 10,000,000 bytes gives 25.
     */
    private int getReceivedPercent() {
        double d = (double) this.receivedSize;
        double d2 = (double) this.totalSize;
        // Nothing counts as received while the total size is still unknown (0), so auto-play
        // waits for it.
        return d2 > 0 ? (int) (d * 100.0d / d2) : 0;
    }

    private int getVideoAutoPlayThreshold() {
        // Duration is read lazily once more than 50 bytes have arrived. An unreadable file leaves
        // it 0, so the read is retried on every tick.
        if (this.videoDuration == 0 && this.receivedSize > 50) {
            this.videoDuration = (int) getVideoDuration(getVideoPath());
        }
        int i2 = this.videoDuration;
        // Clips shorter than 20 seconds must reach 90% before auto-play, all others 45%. For
        // example, 15000 ms gives 90, and an unknown duration (0) gives 45.
        if (i2 != 0 && i2 < 20000) {
            return 90;
        }
        return 45;
    }

    /**
     * Both forms name the camera's download file; the URL form relies on the server started by
     * setHttpServer.
     */
    private String getVideoPath() {
        if (this.useHttpServer) {
            return "http://127.0.0.1:8080/" + this.camera.getDownloadFileName();
        }
        return this.camera.getSdDir() + File.separator + this.camera.getDownloadFileName();
    }

    /**
     * Loads rendering parameters from a raw resource, where an IOException is only printed.
     * Rendering starts when the SurfaceTexture becomes available, and the decode surface comes
     * back later as handler message 1.
     */
    private void initSphericalView() {
        InputStream openRawResource = getApplicationContext().getResources().openRawResource(R.raw.setting_single);
        try {
            this.sphericalPlayer.setParameter(openRawResource);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
                VideoPlayback.this.sphericalPlayer.startRendering(surfaceTexture, i, i2, VideoPlayback.this.handler);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                VideoPlayback.this.sphericalPlayer.stopRendering();
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }
        });
        this.sphericalPlayer.setVisibility(View.VISIBLE);
    }

    /**
     * Playback waits for this callback, so it cannot begin before the view has a surface to draw
     * into.
     */
    private void initTextureView() {
        this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
                Log.i(TAG, "onSurfaceTextureAvailable, is local video?" + (VideoPlayback.this.liveViewType == 4));
                VideoPlayback.this.surface = new Surface(surfaceTexture);
                VideoPlayback.this.playVideoAfterCheckCameraPlay();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }
        });
    }

    /**
     * Clears the flags first so a later playVideo is not blocked by a stale isPrepared, then
     * stops, releases and drops the player.
     */
    private void releasePlayer() {
        resetPlayerState();
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * Wires every button to its listener and starts the sensor listener that auto-rotates between
     * portrait and landscape.
     */
    private void setListerner() {
        findViewById(R.id.actionBarBtnBack).setOnClickListener(this.backButtonListener);
        this.playPauseStatusImage.setOnClickListener(this.playPauseListener);
        this.fullversionImage.setOnClickListener(this.fullScreenListener);
        this.snapshotBtn.setOnClickListener(this.snapshotListener);
        this.soundBtn.setOnClickListener(this.soundListener);
        this.orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int i) {
                // Angles within 30 degrees of 0 count as portrait and 230 to 310 as landscape.
                // Other angles, including the -1 reported when the device lies flat, change
                // nothing.
                if ((i >= 0 && i <= 30) || i >= 330) {
                    // After a forced landscape, portrait readings are ignored until the sensor has
                    // reported landscape. Then manual mode ends, and a later portrait reading
                    // rotates back normally.
                    if (VideoPlayback.this.isManualRotate) {
                        if (VideoPlayback.this.isLandscape && !VideoPlayback.this.sensorLandscapeReached) {
                            return;
                        }
                        VideoPlayback.this.sensorPortraitReached = true;
                        VideoPlayback.this.isManualRotate = false;
                        VideoPlayback.this.isLandscape = false;
                    } else if (VideoPlayback.this.isLandscape) {
                        VideoPlayback.this.setRequestedOrientation(1);
                        VideoPlayback.this.isLandscape = false;
                        VideoPlayback.this.isManualRotate = false;
                    }
                } else if (i >= 230 && i <= 310) {
                    // The mirror case: after a forced portrait, landscape readings are ignored
                    // until a portrait reading is seen.
                    if (VideoPlayback.this.isManualRotate) {
                        if (!VideoPlayback.this.isLandscape && !VideoPlayback.this.sensorPortraitReached) {
                            return;
                        }
                        VideoPlayback.this.sensorLandscapeReached = true;
                        VideoPlayback.this.isManualRotate = false;
                        VideoPlayback.this.isLandscape = true;
                    } else if (!VideoPlayback.this.isLandscape) {
                        VideoPlayback.this.setRequestedOrientation(0);
                        VideoPlayback.this.isLandscape = true;
                        VideoPlayback.this.isManualRotate = false;
                    }
                }
            }
        };
        this.orientationListener.enable();
    }

    /**
     * Called from whichever surface callback fires first. It shows the file name, then either
     * plays the local file (type 4) or asks the camera to start record playback on channel
     * camIndex. Either way it starts the 2002 tick.
     */
    private void playVideoAfterCheckCameraPlay() {
        this.ratio.setText(DateUtil.getVideoFileName(this.playbackTime));
        int type = this.liveViewType;
        if (type == 4) {
            // Local files are named from the timestamp plus the extension the device reports.
            String str = this.camera.getSdDir() + File.separator + DateUtil.getVideoFileName(this.playbackTime) + this.camera.getDeviceInfo().getVideoFileExtension();
            if (!this.isStopped) {
                // A local file is already complete, so no buffering is needed before starting.
                this.isBuffering = false;
                playVideo(str);
            }
        } else {
            this.camera.startRecordPlayback(type, 0, (byte) this.camIndex, this.playbackTime, false);
        }
        this.handler.sendEmptyMessage(2002);
    }

    /**
     * Runs only once because of isStopped. stopAv and unregisterListener run on a background
     * thread, and any exception there is only logged.
     */
    private void stopCamera() {
        if (!this.isStopped) {
            this.isStopped = true;
            if (this.camera != null) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            VideoPlayback.this.camera.stopAv();
                            VideoPlayback.this.camera.unregisterListener(VideoPlayback.this);
                        } catch (Exception unused) {
                            Log.e("LiveView", "Fail to stop AV while Back To Device List");
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        if (keyCode != 4) {
            if (keyCode == 24) {
                if (action == 0) {
                    AudioManager audioManager = this.audioManager;
                    if (audioManager != null) {
                        audioManager.adjustStreamVolume(3, 1, 1);
                    }
                }
                return true;
            }
            if (keyCode == 25) {
                if (action == 0) {
                    AudioManager audioManager2 = this.audioManager;
                    if (audioManager2 != null) {
                        audioManager2.adjustStreamVolume(3, -1, 1);
                    }
                }
                return true;
            }
        } else if (action == 0) {
            this.handler.sendEmptyMessageDelayed(2001, 500L);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Reuses the live-view portrait layout: it hides the live-only controls and shows the player
     * container. The controller stays invisible until startPlayer shows it, and the progress bar's
     * max of 100 matches percentPlay.
     */
    private void initViews() {
        setContentView(R.layout.liveview_portrait);
        findViewById(R.id.linoutCameraIndex).setVisibility(View.GONE);
        findViewById(R.id.linoutRemoteCameraInfoSet).setVisibility(View.GONE);
        findViewById(R.id.llConversation).setVisibility(View.GONE);
        findViewById(R.id.view_re_layout_parent).setVisibility(View.GONE);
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
        findViewById(R.id.videoPlayerView_re_layout_parent).setVisibility(View.VISIBLE);
        this.rootLayout = (LinearLayout) findViewById(R.id.llLiveviewBackground);
        this.controllerLayout = (LinearLayout) findViewById(R.id.videoPlayerController);
        this.controllerLayout.setVisibility(View.INVISIBLE);
        this.titleText = (TextView) findViewById(R.id.actionBarTitle);
        this.cameraNameText = (TextView) findViewById(R.id.txvCameraName);
        this.connectStatusText = (TextView) findViewById(R.id.txvConnectStatus);
        this.ratio = (TextView) findViewById(R.id.txvReso);
        this.timeStartText = (TextView) findViewById(R.id.videoPlayerTvTimeStart);
        this.timeEndText = (TextView) findViewById(R.id.videoPlayerTvTimeEnd);
        this.textureView = (TextureView) findViewById(R.id.videoPlayerTextureView);
        this.sphericalPlayer = (SphericalVideoPlayer) findViewById(R.id.videoPlayerSpherical);
        this.viewLayout = (LinearLayout) findViewById(R.id.linoutViewArea);
        this.videoBufferFrameLayout = (RelativeLayout) findViewById(R.id.videoBufferFrameLayout);
        this.bufferProgressBar = (CircleProgressBar) findViewById(R.id.videoBufferProgressBar);
        this.snapshotBtn = (Button) findViewById(R.id.btnSnapshot);
        this.soundBtn = (Button) findViewById(R.id.btnSound);
        this.soundText = (TextView) findViewById(R.id.txvSound);
        this.playPauseStatusImage = (ImageView) findViewById(R.id.videoPlayerIvStatus);
        this.fullversionImage = (ImageView) findViewById(R.id.videoPlayerIvFullScreen);
        this.progressBar = (ProgressBar) findViewById(R.id.videoPlayerProgressBar);
        this.progressBar.setMax(100);
    }

    /**
     * Runs from onDestroy, so the end-of-playback toast appears whenever the activity is
     * destroyed.
     */
    private void finishPlayback() {
        releasePlayer();
        stopCamera();
        Toast.makeText(this.context, R.string.playback_play_end, 1).show();
    }

    /**
     * Portrait shows the action bar and info panels and leaves full screen. Landscape hides them,
     * sets FLAG_FULLSCREEN, uses a black background and sizes the view area to the screen with
     * ActivityMain's width and height swapped.
     */
    private void applyOrientationLayout(boolean isPortrait) {
        int visibility = isPortrait ? View.VISIBLE : View.GONE;
        int imageRes = isPortrait ? R.mipmap.btn_fullversion_playback : R.mipmap.btn_normalversion_playback;
        int colorRes = isPortrait ? R.color.PrimeBackgroundColor : R.color.black;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if (isPortrait) {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(attributes);
        findViewById(R.id.actionBarLayout).setVisibility(visibility);
        findViewById(R.id.linoutCameraInfoSet).setVisibility(visibility);
        findViewById(R.id.linoutCameraInfoSet).setBackgroundColor(getResources().getColor(R.color.PrimeBackgroundColor));
        findViewById(R.id.linoutFunctionsSet).setVisibility(visibility);
        this.fullversionImage.setImageResource(imageRes);
        this.rootLayout.setBackgroundColor(getResources().getColor(colorRes));
        ViewGroup.LayoutParams layoutParams = this.viewLayout.getLayoutParams();
        layoutParams.width = isPortrait ? ActivityMain.fullWidth : ActivityMain.screenHeight;
        layoutParams.height = isPortrait ? ActivityMain.fullHeight169 : ActivityMain.screenWidth;
        this.viewLayout.setLayoutParams(layoutParams);
        this.viewLayout.invalidate();
        if (this.isSpherical) {
            // The spherical player keeps its own size, so it is told the new dimensions.
            this.sphericalPlayer.setViewSize(layoutParams.width, layoutParams.height);
        }
    }

    private long getVideoDuration(String str) {
        // Reads the duration metadata (milliseconds, as a string) from a file path; any exception
        // gives 0.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File file = new File(str);
            retriever.setDataSource(this.context, Uri.fromFile(file));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            Log.v(TAG, "getVideoDuration, duration=" + duration);
            // A missing duration makes parseLong throw NumberFormatException. Like any failure
            // here, it makes this return 0 to the caller.
            return Long.parseLong(duration);
        } catch (Throwable t) {
            return 0L;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        Log.d(TAG, "onBufferingUpdate percent:" + i);
    }

    /**
     * Marks playback complete, which stops the tick from restarting it, fixes the 99% rounding
     * left by the +1 divisor, and finishes the activity 1.5 seconds later.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion called");
        this.isCompleted = true;
        this.playPauseStatusImage.setImageResource(R.mipmap.btn_pause_playback);
        ProgressBar progressBar2 = this.progressBar;
        if (progressBar2 != null && progressBar2.getProgress() == 99) {
            this.progressBar.setProgress(100);
        }
        this.handler.sendEmptyMessageDelayed(2001, 1500L);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // 1 is Configuration.ORIENTATION_PORTRAIT; the layout follows the orientation the system
        // now reports.
        applyOrientationLayout(getResources().getConfiguration().orientation == 1);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 128 is FLAG_KEEP_SCREEN_ON, so the screen stays on while the video plays.
        getWindow().setFlags(128, 128);
        this.context = this;
        initViews();
        setListerner();
        Intent intent = getIntent();
        int intExtra = intent.getIntExtra("index", -1);
        this.camIndex = intent.getIntExtra("CamIndex", 0);
        this.playbackTime = intent.getLongExtra("PlaybackTime", 0L);
        this.liveViewType = intent.getIntExtra("LiveViewType", 1);
        this.titleText.setText(String.format("%s(%s)", getText(R.string.app_name_short).toString(), getText(R.string.liveview_type_playback).toString()));
        this.connectStatusText.setText(getText(R.string.playback_playing) + " " + DateUtil.formatLocalPattern(this.playbackTime, DateUtil.COMPACT_FORMAT));
        // The camera index must be within DeviceManager's list; otherwise camera stays null.
        if (intExtra >= 0 && intExtra < DeviceManager.getInstance(this.context).getCameras().size()) {
            this.camera = (DeviceBase) DeviceManager.getInstance(this.context).getCameras().get(intExtra);
            // Spherical rendering needs a fish-eye model (the one the live views test) and an API
            // level above 21.
            this.isSpherical = this.camera.getDeviceInfo().isHdSupported() && Build.VERSION.SDK_INT > 21;
            // Published globally; the handler's storage-response filter reads it back.
            ActivityMain.liveViewMode = this.liveViewType;
            if (this.camera != null && this.liveViewType != 4) {
                this.cameraNameText.setText(this.camera.getName());
                if (this.liveViewType != 4) {
                    // Only remote playback needs camera events; a local file never registers the
                    // listener.
                    this.camera.registerListener(this);
                }
            }
        }
        // Only the chosen view is set up, and its surface callback later starts playback.
        if (this.isSpherical) {
            this.textureView.setVisibility(View.GONE);
            this.sphericalPlayer.setVisibility(View.VISIBLE);
            initSphericalView();
        } else {
            this.sphericalPlayer.setVisibility(View.GONE);
            this.textureView.setVisibility(View.VISIBLE);
            initTextureView();
        }
        this.timeStartText.setText("00:00");
        // A local file never buffers, so its buffer overlay is removed from the layout.
        if (this.liveViewType == 4) {
            this.videoBufferFrameLayout.setVisibility(View.GONE);
        } else if (this.useHttpServer) {
            setHttpServer(8080, this.camera.getSdDir() + File.separator);
        }
        // Fetched after initViews; applySoundState uses it immediately.
        this.audioManager = (AudioManager) getSystemService("audio");
        applySoundState(this.soundEnabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.orientationListener != null) {
            this.orientationListener.disable();
        }
        finishPlayback();
        Surface surface2 = this.surface;
        if (surface2 != null) {
            surface2.release();
        }
        HttpServerBase httpServerBase = this.httpServer;
        if (httpServerBase != null) {
            httpServerBase.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        Log.e(TAG, "onError, what:" + i + " extra:" + i2);
        if (i != 1) {
            Toast.makeText(this.context, "onMediaPlayerError:" + i + ":" + i2, 1).show();
            this.handler.sendEmptyMessageDelayed(2001, 100L);
            stopCamera();
        } else {
            Toast.makeText(this.context, R.string.playback_unknow_error, 1).show();
            this.handler.sendEmptyMessageDelayed(2001, 1000L);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isPaused = true;
        pausePlayer();
        this.audioManager.setStreamMute(3, false);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared called " + this.mediaPlayer.getDuration() + "s");
        this.isCompleted = false;
        this.isPrepared = true;
        if (this.hasVideoSize && !this.isPaused) {
            if (this.liveViewType == 4) {
                this.controllerLayout.setVisibility(View.VISIBLE);
            }
            startPlayer();
        }
        this.timeEndText.setText(formatTime(this.mediaPlayer.getDuration()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isPaused = false;
        applyOrientationLayout(ActivityMain.isPortrait(this));
        AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            applySoundState(this.soundEnabled);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i2) {
        Log.v(TAG, "onVideoSizeChanged called width(" + i + ") height(" + i2 + ")");
        if (i == 0 || i2 == 0) {
            Log.e(TAG, "invalid video width(" + i + ") or height(" + i2 + ")");
            return;
        }
        this.hasVideoSize = true;
    }

    /**
     * A failed start is only logged; the httpServer field stays set, and onDestroy still stops it.
     */
    private void setHttpServer(int i, String str) {
        this.httpServer = new HttpServer(i, str);
        try {
            this.httpServer.start();
        } catch (IOException e) {
            Log.w("Httpd", "The server could not start. " + e.toString());
        }
    }

    /**
     * Formats milliseconds as minutes and seconds, with minutes taken modulo 60. For example,
     * 3,725,000 ms is 3725 s, or 62 min 5 s, shown as "02:05".
     */
    private String formatTime(int i) {
        int i2 = i / 1000;
        int i3 = i2 / 60;
        int i4 = i2 % 60;
        return String.format("%02d:%02d", Integer.valueOf(i3 % 60), Integer.valueOf(i4));
    }

    private void playVideo(String str) {
        // Refuses an empty path or an already-prepared player. The player is created first and
        // prepared asynchronously, so onPrepared finishes the setup; an exception is only printed.
        if (str != null && !str.equals("") && !this.isPrepared) {
            this.mediaPlayer = new MediaPlayer();
            try {
                if (this.useHttpServer) {
                    this.mediaPlayer.setDataSource(this.context, Uri.parse(str));
                } else {
                    setPlayerDataSource(this.context, this.mediaPlayer, str);
                }
                this.mediaPlayer.setSurface(this.surface);
                this.mediaPlayer.setOnErrorListener(this);
                this.mediaPlayer.setOnBufferingUpdateListener(this);
                this.mediaPlayer.setOnVideoSizeChangedListener(this);
                this.mediaPlayer.setOnCompletionListener(this);
                this.mediaPlayer.setOnPreparedListener(this);
                this.mediaPlayer.prepareAsync();
                this.mediaPlayer.setAudioStreamType(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "playVideo, get video path failure. => " + str);
        }
    }

    /**
     * Acts only on a playing player and switches the status icon to play.
     */
    private void pausePlayer() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.playPauseStatusImage.setImageResource(R.mipmap.btn_play_playback);
        }
    }

    /**
     * Needs an existing player with no buffering in progress. It also shows the controller and
     * hides the buffer overlay.
     */
    private void startPlayer() {
        if (this.mediaPlayer != null && !this.isBuffering) {
            Log.i(TAG, "videoStart, video length=" + this.mediaPlayer.getDuration() + "s receive percentage " + getReceivedPercent() + "%");
            this.mediaPlayer.start();
            this.playPauseStatusImage.setImageResource(R.mipmap.btn_pause_playback);
            this.controllerLayout.setVisibility(View.VISIBLE);
            this.videoBufferFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onData(int i, Object obj, byte[] bArr) {
        Message obtainMessage = this.handler.obtainMessage();
        obtainMessage.what = i;
        obtainMessage.obj = obj;
        if (bArr != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", bArr);
            obtainMessage.setData(bundle);
        }
        this.handler.sendMessage(obtainMessage);
    }

    public void setPlayerDataSource(Context context, MediaPlayer mediaPlayer, String str) throws IOException {
        if (str.startsWith("content://")) {
            try {
                str = getPathFromUri(context, Uri.parse(str));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "setMediaPlayerDataSource, fileInfo:" + str);
        try {
            if (Build.VERSION.SDK_INT < 11) {
                try {
                    setDataSourceDirect(mediaPlayer, str);
                } catch (Exception unused) {
                    setDataSourceByUri(context, mediaPlayer, str);
                }
            } else {
                setDataSourceByFile(mediaPlayer, str);
            }
        } catch (Exception unused2) {
            String resolveMediaPath = resolveMediaPath(context, str);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(resolveMediaPath);
        }
    }

    /**
     * Clears only the flags that describe one player instance; isStopped, pausedByUser and the
     * sizes are kept.
     */
    private void resetPlayerState() {
        this.hasVideoSize = false;
        this.isPrepared = false;
        this.isCompleted = false;
    }

    private void setDataSourceByUri(Context context, MediaPlayer mediaPlayer, String str) throws IOException {
        mediaPlayer.reset();
        // Uri.encode escapes the whole path, slashes included.
        mediaPlayer.setDataSource(context, Uri.parse(Uri.encode(str)));
    }

    /**
     * Opens the file only to pass its descriptor, and closes the stream once setDataSource has
     * returned.
     */
    private void setDataSourceByFile(MediaPlayer mediaPlayer, String str) throws IOException {
        File file = new File(str);
        FileInputStream fileInputStream = new FileInputStream(file);
        mediaPlayer.reset();
        mediaPlayer.setDataSource(fileInputStream.getFD());
        fileInputStream.close();
    }

    private void setDataSourceDirect(MediaPlayer mediaPlayer, String str) throws IOException {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(str);
    }

    /**
     * Looks up the path in the audio media table by its _data column and appends the row's _id
     * when one is found and not already at the end. For example, id 42 gives the content URI plus
     * "/42"; a null cursor gives null.
     */
    private String resolveMediaPath(Context context, String str) {
        long j;
        Uri contentUriForPath = MediaStore.Audio.Media.getContentUriForPath(str);
        Cursor query = context.getContentResolver().query(contentUriForPath, null, "_data=?", new String[]{str}, null);
        if (query == null) {
            return null;
        }
        query.moveToFirst();
        int columnIndex = query.getColumnIndex("_id");
        if (columnIndex != -1) {
            j = query.getLong(columnIndex);
        } else {
            j = 0;
        }
        query.close();
        if (j != 0 && !contentUriForPath.toString().endsWith(String.valueOf(j))) {
            return contentUriForPath + "/" + j;
        }
        return contentUriForPath.toString();
    }

    /**
     * Returns the _data column of the first row, or null when the resolver returns no cursor.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        Cursor query = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (query == null) {
            return null;
        }
        query.moveToFirst();
        String string = query.getString(query.getColumnIndexOrThrow("_data"));
        query.close();
        return string;
    }
}
