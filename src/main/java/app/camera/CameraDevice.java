/*
 * Adds the camera's command set to the session in DeviceBase. Each control method packs a small
 * byte payload, usually four bytes carrying the current channel, and sends it through sendIOCtrl.
 * onIoctrl keeps state from a few replies before the listeners see them. Alarm flags, the pending
 * view password, the sound and intercom flags and the speed counters live here; screens change
 * them and so do replies arriving on the session thread. create is the factory and always builds a
 * P2PDevice with the DID set; the connection itself starts with connect or startConnect.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.Surface;

import java.util.Calendar;
import java.util.TimeZone;

import app.camera.model.DeviceModel;
import app.device.protocol.ByteUtil;
import app.device.protocol.CommandHeader;
import app.device.protocol.DateUtil;
import app.device.protocol.EventRemoveRequest;
import app.device.protocol.FrameRequestBuilder;
import app.device.protocol.NameRecord;

/**
 * The camera object as the live view, playback, settings and wizard screens use it: streams,
 * pan/tilt, lights, intercom, alarm settings and passwords over the session of {@link DeviceBase}.
 */
public class CameraDevice extends DeviceBase {
    public static final int IOCTRL_GET_ALARM = 17, IOCTRL_GET_ALARM_RESP = 18, IOCTRL_SET_ALARM = 19,
            IOCTRL_SET_VIEW_PWD = 0x15, IOCTRL_SET_WIFI = 29, IOCTRL_SET_ADMIN_PWD = 0x31, IOCTRL_PTZ = 9,
            IOCTRL_SPEAKER_START = 0x50, IOCTRL_SPEAKER_STOP = 0x51, IOCTRL_RECORD = 0x52,
            IOCTRL_GET_LIGHT = 192, IOCTRL_SET_LIGHT = 194, IOCTRL_SET_WHITE_LIGHT = 198,
            IOCTRL_GET_MOTION = 200, IOCTRL_GET_SENSORS = 180, IOCTRL_LIST_EVENTS = 10,
            IOCTRL_EVENT_TIMELINE = 528, IOCTRL_EVENT_SNAPSHOT = 534;
    /** Advanced-setting requests (reply = request + 1): detect mode, time zone, lighting schedule, LED, channel detection. */
    public static final int IOCTRL_SET_DETECT_MODE = 300, IOCTRL_SET_TIME_ZONE = 302, IOCTRL_SET_LIGHTING_SCHEDULE = 304,
            IOCTRL_SET_LED = 306, IOCTRL_SET_CHANNEL_DETECT = 308;
    /**
     * startIntercom returns INTERCOM_BUSY instead of sending; PLAY_OVER reaches the listeners
     * through notifyState when a played recording ends.
     */
    public static final int INTERCOM_BUSY = -6004, PLAY_OVER = 5211;

    /** The connection state, as {@link #getNetInfo}. */
    public volatile int statusCode = 0;
    protected boolean emailAlert, eventAlert, soundOn, intercomOn, paused;
    protected int viewMode = 0, streamMode = 0, playMode = 0;
    protected String account = "";
    /** The view password sent to the camera, kept once the camera accepts it (reply 22). */
    private String pendingViewPassword;
    private long bytesAtLastRead = 0, lastReadTime = 0;
    private AudioTrack audioTrack;

    public CameraDevice(Context context) {
        super(context);
    }

    /** A camera for the DID; the one kind every screen can cast to. */
    public static CameraDevice create(Context context, String did) {
        CameraDevice camera = new P2PDevice(context);
        camera.setDeviceUid(did);
        return camera;
    }

    @Override
    protected void setStatus(int code) {
        // Set before the superclass notifies, so a listener reading statusCode during the callback
        // already sees the new code.
        statusCode = code;
        super.setStatus(code);
    }

    @Override
    protected void onIoctrl(int type, byte[] data) {
        if (type == IOCTRL_DEVINFO_RESP) {
            // Every DEVINFO reply, which follows a successful password challenge, triggers a fetch
            // of the alarm flags, so isEmailAlert and isEventAlert get filled in.
            sendIOCtrl(IOCTRL_GET_ALARM, new byte[4]);
        } else if (type == IOCTRL_PLAYBACK + 1 && data.length >= 12 && data[0] == 20 && playbackMode == 2) {
            notifyState(PLAY_OVER, 0, 0); // the played recording has all been sent
        } else if (type == IOCTRL_SET_VIEW_PWD + 1 && data.length > 0) {
            // Only a first byte of 0 counts as accepted. The new password is then stored in this
            // object and in the database row, so the next connection answers the challenge with
            // it.
            if (data[0] == 0 && pendingViewPassword != null) {
                setPassword(pendingViewPassword);
                CameraDatabase.updateViewPassword(context, pendingViewPassword, rowId);
            }
            // Cleared on every reply, accepted or not, so a later reply cannot store an old
            // request's password.
            pendingViewPassword = null;
        } else if (type == IOCTRL_GET_ALARM_RESP && data.length >= 2) {
            // The first two bytes of reply 18 are the email and event flags; applyChanges sends
            // them back in the same order.
            emailAlert = data[0] != 0;
            eventAlert = data[1] != 0;
        }
    }

    // ---- identity ----

    public void setCameraName(String name) { setName(name); }

    public void updateName(String name) { setName(name); }

    public void setDeviceName(String name) { setName(name); }

    /** The account the camera was added under. */
    public void setAccount(String account) { this.account = account == null ? "" : account; }

    /** The firmware version the camera reports. */
    public String getFirmwareVersion() { return devInfo == null ? "" : devInfo.getVersionString(); }

    /** 0 direct, 1 relay. */
    public int getSessionMode() { return connectionMode; }

    /** The power source: 1 USB, 0 battery, -1 unknown. */
    public int getPowerMode() { return devInfo == null ? -1 : devInfo.getPowerMode(); }

    public void setSnapshot(Bitmap bmp) { snapshot = bmp; }

    /** The snapshot scaled to the given percent. */
    public Bitmap getThumbnail(int percent) {
        Bitmap bmp = snapshot;
        // Each side is scaled by percent/100 with a floor of 1. A 640x480 snapshot at 25 gives
        // 160x120; a 4x4 one at 10 gives 1x1.
        return bmp == null ? null : Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() * percent / 100),
                Math.max(1, bmp.getHeight() * percent / 100), true);
    }

    // ---- state ----

    public int getStatusCodeValue() { return getNetInfo; }

    /** 1 after the camera refused the password. */
    public int getPicStatus() { return isNotAuth() ? 1 : 0; }

    /** Non-zero when the camera keeps an event list. */
    public int getEventListType() { return getCapabilities().isEventSupported() ? 1 : 0; }

    /** The camera has reported its device info. */
    public boolean capabilities() { return devInfo != null; }

    public boolean hwDecodeUsed() { return isHwH264(); }

    /** Connected and its device info known: live view can open. */
    public boolean isReady() { return isConnected() && devInfo != null; }

    /** Push mapping on. */
    public boolean isRecordOn() { return getPushMapped() == 1; }

    /** Has an SD card. */
    public boolean hasSdCard() { return devInfo != null && devInfo.getTotalSize() > 0; }

    // ---- connection ----

    public void connect() {
        // When already connected, only the alarm flags are asked for again; otherwise a session
        // thread starts without delay.
        if (isConnected()) {
            sendIOCtrl(IOCTRL_GET_ALARM, new byte[4]);
        } else {
            startConnection(0);
        }
    }

    public void startConnect() { startConnection(0); }

    public void setDisconnected(boolean wait) { disconnect(wait); }

    public void setConnectMode(int mode) { connectionMode = mode; }

    public void setStreamMode(int mode) { streamMode = mode; }

    /** Puts the stream into the view mode: a connected camera's video is (re)started in it. */
    public void setViewMode(int mode) {
        viewMode = mode;
        // While not connected, only the mode is stored, and the next startVideo uses it.
        if (isConnected()) startVideo();
    }

    // ---- streams ----

    public void setVideoSurface(Surface surface, int width, int height) { setSurfaceInternal(surface); }

    public void setSurface(Surface surface, int width, int height) { setSurfaceInternal(surface); }

    public void setSurface(Surface surface) { setSurfaceInternal(surface); }

    public void setVideoSurface(Surface surface) { setSurfaceInternal(surface); }

    /** Without a surface mode the pictures go only to the ImageCallbacks. */
    public void setSurfaceMode(boolean on) { if (!on) setSurfaceInternal(null); }

    public void startVideo() { startVideoStream(viewMode, (byte) currentChannel); }

    public void stopVideo() {
        // Cleared before the stop request so checkTimeouts stops reporting NO_FRAME for this
        // stream.
        streaming = false;
        sendIOCtrl(IOCTRL_VIDEO_STOP, new byte[]{(byte) currentChannel, 0, 0, 0});
    }

    public void startLiveView() { startVideo(); }

    /** Live video of a channel in a view mode; sound with it. */
    public void playVideo(int channel, int mode, byte start, long offset, boolean sound) {
        // Set first because the stream start, setSoundEnabled and later stop requests all send
        // currentChannel.
        currentChannel = channel;
        viewMode = mode;
        startVideoStream(mode, (byte) channel);
        setSoundEnabled(sound);
    }

    /** Start (type 1) or playback request with quality, channel and sound. */
    public int sendCommand(int type, int quality, byte channel, int sub, boolean sound) {
        int ret = sendIOCtrl(type, new CommandHeader(quality, channel, sub).getBytes());
        // The sound request follows the command; only the command's send result is returned.
        setSoundEnabled(sound);
        return ret;
    }

    public int sendCommand(int type, int value) { return sendIoCtrlInt(type, value); }

    public int sendIoCtrlBytes(int type, byte[] data) { return sendIOCtrl(type, data); }

    public void setVideoEnabled(boolean on) { videoEnabled = on; }

    public void setSoundEnabled(boolean on) {
        // Compared with the stored flag, so a repeated on or off sends nothing. Turning sound off
        // releases the AudioTrack, and handleAudioFrame builds a new one after the next on.
        if (on != soundOn) {
            soundOn = on;
            if (!on && audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            sendIOCtrl(on ? IOCTRL_AUDIO_START : IOCTRL_AUDIO_STOP, new byte[]{(byte) currentChannel, 0, 0, 0});
        }
    }

    /** Plays the camera's sound: 16-bit PCM, 8 kHz mono. */
    @Override
    protected void handleAudioFrame(byte[] pcm) {
        // Runs on the session thread, and frames that arrive while sound is off are dropped.
        if (!soundOn) {
            return;
        }
        if (audioTrack == null) {
            // The buffer is the platform minimum for 8 kHz mono 16-bit, raised to 4096 bytes when
            // that minimum is smaller.
            int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        // In MODE_STREAM this write blocks until the track takes the data, so it paces the session
        // thread's reading.
        audioTrack.write(pcm, 0, pcm.length);
    }

    /** Sound on. */
    public void reConnect() { setSoundEnabled(true); }

    /** Sound off. */
    public void stopAudio() { setSoundEnabled(false); }

    /** Playback paused or resumed (playback control 0 pause / 1 resume). */
    public void setPaused(boolean pause) {
        paused = pause;
        // Byte 0 is 0 to pause and 1 to resume; byte 1 is the channel.
        sendIOCtrl(IOCTRL_PLAYBACK, new byte[]{(byte) (pause ? 0 : 1), (byte) currentChannel, 0, 0});
    }

    /** Playback speed mode. */
    public void setPlayMode(int mode) {
        playMode = mode;
        // The mode is sent plus one, so mode 2 goes out as 3.
        sendIOCtrl(IOCTRL_PLAYBACK, new byte[]{(byte) (mode + 1), (byte) currentChannel, 0, 0});
    }

    public void startPlayback(int mode, int quality, byte channel, long time, boolean sound) {
        startRecordPlayback(mode, quality, channel, time, sound);
    }

    /** Starts recording on the camera's SD card, or stops the recording the camera reports (5114). */
    public void toggleRecording() {
        // sdRecording is -1 before the first frame head, which counts as not recording, so the
        // first toggle sends 1.
        sendIOCtrl(IOCTRL_RECORD, new byte[]{(byte) (sdRecording == 1 ? 0 : 1), (byte) currentChannel, 0, 0});
    }

    /** Opens the speaker; INTERCOM_BUSY when already open. */
    public int startIntercom() {
        if (intercomOn) {
            return INTERCOM_BUSY;
        }
        int ret = sendIOCtrl(IOCTRL_SPEAKER_START, new byte[]{(byte) currentChannel, 0, 0, 0});
        // intercomOn becomes true only when the request was written (a result of 0 or more); after
        // a failed send the next call tries again.
        intercomOn = ret >= 0;
        return ret;
    }

    public int stopIntercom() {
        // Cleared before sending, so startIntercom can send again even if this stop request fails.
        intercomOn = false;
        return sendIOCtrl(IOCTRL_SPEAKER_STOP, new byte[]{(byte) currentChannel, 0, 0, 0});
    }

    public long getAvBytesCounter() { return avBytes; }

    /** Bytes per second since the last call. */
    public long getNetSpeed() {
        long now = System.currentTimeMillis();
        // Gives zero on the first call and when called twice in the same millisecond. Example:
        // going from 150000 to 250000 bytes over 2000 ms gives 100000 * 1000 / 2000 = 50000 bytes
        // per second.
        long speed = lastReadTime == 0 || now == lastReadTime ? 0 : (avBytes - bytesAtLastRead) * 1000 / (now - lastReadTime);
        // The baseline moves on every call, so two callers polling the same camera each see only
        // part of the traffic.
        bytesAtLastRead = avBytes;
        lastReadTime = now;
        return speed;
    }

    public int getVideoFifoCount() { return videoFrames; }

    // ---- controls ----

    public int setLight(boolean on) { return sendIOCtrl(IOCTRL_SET_LIGHT, new byte[]{(byte) (on ? 1 : 0), 0, 0, 0}); }

    public int setWhiteLight(boolean on) {
        return sendIOCtrl(IOCTRL_SET_WHITE_LIGHT, new byte[]{(byte) (on ? 1 : 0), 0, 0, 0});
    }

    /** Pan/tilt in a direction at a rate. */
    public void sendPtAction(int direction, int rate) {
        // Payload bytes: direction, rate, current channel, then 0.
        sendIOCtrl(IOCTRL_PTZ, new byte[]{(byte) direction, (byte) rate, (byte) currentChannel, 0});
    }

    /** A swipe on the picture pans or tilts by the distance. */
    public void swipe(int direction, int distance) { sendPtAction(direction, Math.min(distance, 100)); }

    /** Sets the camera clock, seconds since 1970 UTC: the packed GMT time, then the zone offset in minutes. */
    public void syncTime(long seconds) {
        byte[] data = new byte[12];
        // Bytes 0..7 hold DateUtil's packing of the time, given in milliseconds.
        System.arraycopy(DateUtil.timeToBytes(seconds * 1000), 0, data, 0, 8);
        // Bytes 8..11 hold the default zone's offset at that instant in minutes, daylight saving
        // included; UTC+2 gives 7200000 / 60000 = 120.
        System.arraycopy(ByteUtil.intToBytes(TimeZone.getDefault().getOffset(seconds * 1000) / 60000), 0, data, 8, 4);
        sendIOCtrl(IOCTRL_TIME_SYNC, data);
    }

    public void fetchSensorList() { sendIOCtrl(IOCTRL_GET_SENSORS, new byte[4]); }

    /** Asks for the two-way light status (reply 193). */
    public void fetchMotionSetting() { sendIOCtrl(IOCTRL_GET_LIGHT, new byte[4]); }

    /** Asks for the arm state (reply 189). */
    public void requestArmState() { sendIOCtrl(IOCTRL_GET_ARM, new byte[4]); }

    public boolean isEmailAlert() { return emailAlert; }

    public boolean isEventAlert() { return eventAlert; }

    public void setEmailAlert(boolean on) {
        emailAlert = on;
        // Both flags are always sent together, so the other one goes out as currently held: false
        // until reply 18 has been read.
        applyChanges();
    }

    public void setEventNotify(boolean on) {
        eventAlert = on;
        applyChanges();
    }

    /** Sends the alarm settings to the camera. */
    public void applyChanges() {
        // Byte 0 is the email flag and byte 1 the event flag, matching the layout read from reply
        // 18.
        sendIOCtrl(IOCTRL_SET_ALARM, new byte[]{(byte) (emailAlert ? 1 : 0), (byte) (eventAlert ? 1 : 0), 0, 0});
    }

    /** The push notification could not be set up: the camera's arm state is asked again. */
    public void setNotifyFailed(boolean failed) { if (failed) requestArmState(); }

    // ---- passwords and Wi-Fi ----

    private static byte[] twoFields(byte[] first, byte[] second) {
        byte[] data = new byte[64];
        // Each field is 32 bytes: longer input is cut and shorter input leaves zeros. A 40-byte
        // old password keeps its first 32 bytes at 0..31, and the new one always starts at 32.
        System.arraycopy(first, 0, data, 0, Math.min(32, first.length));
        System.arraycopy(second, 0, data, 32, Math.min(32, second.length));
        return data;
    }

    /** Changes the view password on the camera (reply 22); the app keeps the new one once the camera accepts it. */
    public int setViewPassword(byte[] oldPwd, byte[] newPwd) {
        // Stored before the request so onIoctrl can apply it when reply 22 arrives; a second call
        // before that reply replaces it.
        pendingViewPassword = new String(newPwd);
        return sendIOCtrl(IOCTRL_SET_VIEW_PWD, twoFields(oldPwd, newPwd));
    }

    public int modifyPassword(byte[] oldPwd, byte[] newPwd) { return setViewPassword(oldPwd, newPwd); }

    /** Changes the admin password on the camera (reply 50). */
    public int setAdminPassword(byte[] oldPwd, byte[] newPwd) { return sendIOCtrl(IOCTRL_SET_ADMIN_PWD, twoFields(oldPwd, newPwd)); }

    public int changeAdminPassword(byte[] oldPwd, byte[] newPwd) { return setAdminPassword(oldPwd, newPwd); }

    /** Joins the camera to a Wi-Fi network (reply 30): the AP record, then the password. */
    public int setWifiInfo(NameRecord ap, byte[] pwd) {
        // Layout: the name from byte 0, four flag bytes at 32..35, then up to 64 password bytes
        // starting at NameRecord.getRecordSize().
        byte[] data = new byte[NameRecord.getRecordSize() + 64];
        System.arraycopy(ap.nameBytes, 0, data, 0, ap.nameBytes.length);
        data[32] = ap.flag1;
        data[33] = ap.flag2;
        data[34] = ap.flag3;
        data[35] = ap.flag4;
        System.arraycopy(pwd, 0, data, NameRecord.getRecordSize(), Math.min(64, pwd.length));
        return sendIOCtrl(IOCTRL_SET_WIFI, data);
    }

    // ---- events ----

    /** A request for the events of a channel between two times (the EventRemoveRequest layout). */
    protected int eventRequest(int type, int channel, long start, long end, int eventType) {
        // The event type is narrowed to a byte; the three public event requests here all pass 0.
        return sendIOCtrl(type, EventRemoveRequest.buildRequest(channel, start, end, (byte) eventType, (byte) 0));
    }

    /** The day's event counts (reply 529). */
    public int getEventTimeline(int channel, long start, long end) { return eventRequest(IOCTRL_EVENT_TIMELINE, channel, start, end, 0); }

    /** Lists the events of a channel between two times (reply 11). */
    public int listEvents(int channel, long start, long end) { return eventRequest(IOCTRL_LIST_EVENTS, channel, start, end, 0); }

    public int countEvents(int channel, long start, long end) { return listEvents(channel, start, end); }

    /** The snapshot of an event (reply 535). */
    public int downloadSnapshot(int channel, long utcTime) { return sendIOCtrl(IOCTRL_EVENT_SNAPSHOT, FrameRequestBuilder.build(channel, utcTime, 0, 1)); }

    /** The time now, UTC seconds. */
    protected static long nowSeconds() { return Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTimeInMillis() / 1000; }
}
