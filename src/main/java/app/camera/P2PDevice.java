/*
 * Extends CameraDevice with the calls the camera screens make, most of them thin forwards to the
 * base class's stream, connection and ioctrl methods. It keeps a little state of its own: the
 * connection code copied in setStatus, the notification state and type, the talk volume and the
 * audio amplification. The notification fields are set locally by setNotification and then
 * overwritten from the camera's reply in onIoctrl. Channel-bound commands such as stopPlayback and
 * sendPtzCommand use currentChannel, so setChannel must come first. SD event downloads point
 * receiveFileTo at a path built from the event's time, type and photo number before sending the
 * request.
 */
package app.camera;

import app.device.protocol.EventDownloadRequest;

import android.content.Context;
import android.view.Surface;

import com.atomslabs.camsees.gcm.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import app.camera.model.DeviceModel;
import app.device.protocol.ByteUtil;
import app.device.protocol.PlaybackPacket;

/**
 * The camera object as the SC-series live view, playback, SD event list and advanced settings use
 * it: channels, door, lights, notifications, downloads and firmware files.
 */
public class P2PDevice extends CameraDevice {
    /**
     * Command codes passed to sendIOCtrl; the reply to IOCTRL_NOTIFY_GET is recognised in onIoctrl
     * as IOCTRL_NOTIFY_GET + 1, that is 72.
     */
    public static final int IOCTRL_GET_PTZ = 8, IOCTRL_NOTIFY_GET = 71, IOCTRL_NOTIFY_SET = 0x45,
            IOCTRL_LIGHTING_GET = 210, IOCTRL_LIGHTING_SET = 212, IOCTRL_ALARM_STATUS = 213, IOCTRL_ALARM_SET = 215,
            IOCTRL_WK_LIGHT_GET = 538, IOCTRL_WK_LIGHT_SET = 540, IOCTRL_DOOR_OPEN = 0x60,
            IOCTRL_DOOR_OPEN_NO_POWER = 0x61, IOCTRL_VIDEO_ADJUST = 0x70, IOCTRL_AUTO_DELETE = 0x40;
    /**
     * Bounds for setAmplification's clamp; nextAmplification steps through 1.0, 2.0, 3.0, 4.0 and
     * wraps back to 1.0.
     */
    private static final float MIN_AMP = 1.0f, MAX_AMP = 4.0f;

    /** The connection state, as {@link #getNetInfo}. */
    public volatile int connInfo = 0;
    /**
     * notificationState stays -1 until a camera reply or setNotification sets it, and
     * isNotificationEnabled reads false while it does.
     */
    private int notificationState = -1, notificationType = 0, talkVolume = 50;
    private float amplification = MIN_AMP;
    private boolean playbackStopped = false;

    public P2PDevice(Context context) {
        super(context);
    }

    @Override
    protected void setStatus(int code) {
        // Copied before the base call so getNetInfo reports the new code; volatile so a reader on
        // another thread sees the latest write.
        connInfo = code;
        super.setStatus(code);
    }

    @Override
    protected void onIoctrl(int type, byte[] data) {
        // The base class handles every reply first; only a notification reply of at least two
        // bytes is read here, which keeps a short reply from indexing past its end.
        super.onIoctrl(type, data);
        if (type == IOCTRL_NOTIFY_GET + 1 && data.length >= 2) {
            // Byte 0 is the on/off state and byte 1 the type, stored as signed byte values.
            notificationState = data[0];
            notificationType = data[1];
        }
    }

    // ---- identity and setup ----

    /** A camera soft-AP name, as {@link #normalizeDeviceId} makes it. */
    public static boolean isDeviceSsid(String ssid) { return ssid != null && ssid.matches("HD-\\d{6,9}"); }

    /** The soft-AP name of a DID: "HD-" and its digits. */
    public static String normalizeDeviceId(String did) { return isValidDid(did) ? "HD-" + did.split("-")[1] : did; }

    public static float getMaxAmplification() { return MAX_AMP; }

    public static float getMinAmplification() { return MIN_AMP; }

    /**
     * A null type is stored as an empty string, so this setter never leaves deviceType null.
     */
    public void setDeviceType(String type) { deviceType = type == null ? "" : type; }

    public void setDeviceId(String did) { setDeviceUid(did); }

    public String getAccount() { return account; }

    public long getUid() { return getRowId(); }

    public long getDatabaseId() { return getRowId(); }

    /** The view password was changed on the camera. */
    public void setViewPassword(String pwd) { setPassword(pwd); }

    /**
     * Swaps the held context for the application context only when the caller's own context is
     * held, so firmwareUrl can still call getString afterwards; any other context leaves the field
     * alone.
     */
    public void releaseContext(Context context) {
        if (this.context == context) {
            this.context = context.getApplicationContext();
        }
    }

    /** Starts the P2P library with the init string set by {@link #setInitParams}, else the built-in one. */
    public void initialize() {
        if (initString() != null) {
            initPppp(initString());
        } else {
            initPppp();
        }
    }

    /**
     * Only true acts: it starts the connection with argument 0, and false does nothing.
     */
    public void setConnecting(boolean on) { if (on) startConnection(0); }

    // ---- state ----

    public String getNetInfo() { return String.valueOf(connInfo); }

    public String getSessionInfo() {
        // A connectionMode of 0 reads as P2P and any other value as relay, for example the DID
        // followed by " relay closed".
        return deviceId + (connectionMode == 0 ? " P2P" : " relay") + (isConnected() ? " connected" : " closed");
    }

    public int getAudioFifoCount() { return audioFrames; }

    public boolean isRecording() { return sdRecording == 1; }

    public boolean isRecordingMode() { return devInfo != null && devInfo.getRecordMode() != 0; }

    /**
     * A power mode of 0 counts as power saving; with no device info yet the answer is false.
     */
    public boolean isPowerSavingMode() { return devInfo != null && devInfo.getPowerMode() == 0; }

    /** Firmware of version 2 and later speaks the newer event protocol. */
    public boolean hasNewProtocol() { return devInfo != null && devInfo.getUpperVersionNumber() >= 2; }

    /** A camera of another maker's line, added by type. */
    /** A camera of the other (ZenreLin) family: it saves a playback to a file for the phone to fetch. */
    public boolean isOtherDevMode() { return isZenreLin(); }

    /**
     * True only for a model name that starts with "RVDP" and contains "BS" anywhere after that.
     */
    public boolean isRvdpBs() { return getCapabilities().getModelName().startsWith("RVDP") && getCapabilities().getModelName().contains("BS"); }

    /**
     * Height over width; before any frame sets videoWidth the default is 9/16, and a 1280 by 720
     * stream also gives 0.5625.
     */
    public float getVideoAspectRatio() { return videoWidth == 0 ? 9f / 16f : (float) videoHeight / videoWidth; }

    // ---- capabilities (the model's flags under their readable names) ----

    public boolean isSoundSupported() { return getCapabilities().isAudioEnabled(); }

    public boolean supportsSnapshot() { return getCapabilities().isNightMode(); }

    public boolean supportsRecord() { return getCapabilities().isTimelapseSupported(); }

    public boolean supportsIntercom() { return getCapabilities().isSnapshotTriggered(); }

    public boolean supportsMultiChannel() { return getCapabilities().isMultiChannel(); }

    public boolean supportsPtzPreset() { return getCapabilities().isPtzSupported(); }

    public boolean supportsDoorOpen() { return getCapabilities().isAlarmEnabled(); }

    public boolean supportsDoorOpenWithoutPower() { return getCapabilities().isUpgradable(); }

    public boolean supportsRecordingIndicator() { return getCapabilities().isRecordingSupported(); }

    // ---- streams ----

    public void setChannel(int channel) { currentChannel = channel; }

    /**
     * Stops the current stream before playing the new one, using the current viewMode;
     * currentChannel is not updated here, so call setChannel as well for stopPlayback and
     * sendPtzCommand to target the new channel.
     */
    public void switchChannel(int channel, boolean sound) {
        stopAV();
        playVideo(channel, viewMode, (byte) 0, 0, sound);
    }

    /** Live view (time 0) or the recording from the time. */
    public void startLiveView(int mode, byte channel, long time) {
        // Any time above 0 starts playback, with mode used as the event type and quality 0; 0 or a
        // negative time starts live view.
        if (time > 0) {
            startRecordPlayback(mode, 0, channel, time, true);
        } else {
            playVideo(channel, mode, (byte) 0, 0, soundOn);
        }
    }

    public void startPlay(int mode, int quality, byte channel, long time, int eventType, boolean sound) {
        // The same split as startLiveView, but quality and sound come from the caller, and
        // eventType only matters for playback.
        if (time > 0) {
            startRecordPlayback(eventType, quality, channel, time, sound);
        } else {
            playVideo(channel, quality, (byte) 0, 0, sound);
        }
    }

    public void setDecodeSurface(Surface surface) { setSurface(surface); }

    public void setVideoMode(boolean surfaceDecode) { setSurfaceMode(surfaceDecode); }

    public void pauseVideo() { setVideoEnabled(false); }

    public void resumeVideo() { setVideoEnabled(true); }

    public void setVideoAdjust(int channel, int type, int value) {
        // A four-byte payload: channel, type, value and a zero pad, each cut to its low 8 bits, so
        // a value of 300 arrives as 44.
        sendIOCtrl(IOCTRL_VIDEO_ADJUST, new byte[]{(byte) channel, (byte) type, (byte) value, 0});
    }

    public void stopPlayback() {
        // The flag is cleared before the stop packet goes out, and the packet targets
        // currentChannel rather than any channel passed elsewhere.
        streaming = false;
        sendIOCtrl(IOCTRL_PLAYBACK, PlaybackPacket.build(currentChannel, 0, 3, 0L));
    }

    public void setPlaybackStopped(boolean stop) {
        playbackStopped = stop;
        // Only true sends a stop; false just clears the flag.
        if (stop) {
            stopPlayback();
        }
    }

    /** Clears the stream counters before a download on a channel. */
    public void clearChannel(int channel) {
        // Resets the byte and frame counters, including the audio count that getAudioFifoCount
        // reports, so a download's progress starts from zero.
        avBytes = 0;
        videoFrames = 0;
        audioFrames = 0;
    }

    public void startAudio() { setSoundEnabled(true); }

    public void setAudioOn(boolean on) { setSoundEnabled(on); }

    public void startManualRecord() { toggleRecording(); }

    public void requestIntercom() { startIntercom(); }

    public void startIntercomAudio() { startIntercom(); }

    public int getTalkVolume() { return talkVolume; }

    public void setTalkVolume(int volume) { talkVolume = volume; }

    public float getAmplification() { return amplification; }

    /**
     * Clamps to the range, so 5.0 becomes 4.0 and 0.5 becomes 1.0.
     */
    public void setAmplification(float amp) { amplification = Math.max(MIN_AMP, Math.min(MAX_AMP, amp)); }

    /** The next step, back to the lowest after the highest. */
    public float nextAmplification() {
        amplification = amplification >= MAX_AMP ? MIN_AMP : amplification + 1;
        return amplification;
    }

    // ---- commands ----

    public int sendIoCtrl(int type, byte[] data) { return sendIOCtrl(type, data); }

    public int sendCommand(int type, byte[] data) { return sendIOCtrl(type, data); }

    public int sendRawCommand(int type, byte[] data) { return sendIOCtrl(type, data); }

    /**
     * Commands without arguments still carry a four-byte zero payload.
     */
    public int sendCtrl(int type) { return sendIOCtrl(type, new byte[4]); }

    public int sendCtrlWithParam(int type, int param) { return sendIoCtrlInt(type, param); }

    public int ptzCommand(int type, int param) { return sendIoCtrlInt(type, param); }

    public int sendPtzPresetCommand(int type, int preset) { return sendIoCtrlInt(type, preset); }

    /**
     * The current channel is sent as the command's integer parameter.
     */
    public int sendPtzCommand(int type) { return sendIoCtrlInt(type, currentChannel); }

    public void requestPtzInfo() { sendCtrl(IOCTRL_GET_PTZ); }

    /** One firmware block: index, length, then the bytes. */
    public int sendFirmwareData(int index, byte[] data, int length, int type) {
        // The packet is 8 header bytes plus the block, so a 1024-byte block makes a 1032-byte
        // packet; length must not exceed data.length or arraycopy throws.
        byte[] packet = new byte[8 + length];
        // Index in bytes 0 to 3 and length in bytes 4 to 7, in ByteUtil.intToBytes order.
        System.arraycopy(ByteUtil.intToBytes(index), 0, packet, 0, 4);
        System.arraycopy(ByteUtil.intToBytes(length), 0, packet, 4, 4);
        System.arraycopy(data, 0, packet, 8, length);
        return sendIOCtrl(type, packet);
    }

    public void sendAutoDeleteCtrl(boolean on) {
        // The local flag changes before sending, whatever the send returns.
        isAutoDelRec = on;
        sendIoCtrlInt(IOCTRL_AUTO_DELETE, on ? 1 : 0);
    }

    public void fetchDeviceStatus() { sendIOCtrl(IOCTRL_DEVINFO_REQ, new byte[4]); }

    public void syncSensorData() { fetchSensorList(); }

    public void syncTime() { syncTime(nowSeconds()); }

    public void changeDateTime2() { syncTime(); }

    public void openDoor() { sendCtrl(IOCTRL_DOOR_OPEN); }

    public void openDoorWithoutPower() { sendCtrl(IOCTRL_DOOR_OPEN_NO_POWER); }

    public int setLightState(boolean on) { return setLight(on); }

    public int setTwoWayLight(boolean on) { return setWhiteLight(on); }

    public void requestTwoWayLightStatus() { fetchMotionSetting(); }

    public void requestLightingSetting() { sendCtrl(IOCTRL_LIGHTING_GET); }

    public void setLightingSetting(byte[] setting) { sendIOCtrl(IOCTRL_LIGHTING_SET, setting); }

    public void requestWkLightSetting() { sendCtrl(IOCTRL_WK_LIGHT_GET); }

    public void setWkLightSetting(byte[] setting) { sendIOCtrl(IOCTRL_WK_LIGHT_SET, setting); }

    public void requestAlarmStatus() { sendCtrl(IOCTRL_ALARM_STATUS); }

    public void setAlarm(int on) { sendIoCtrlInt(IOCTRL_ALARM_SET, on); }

    public void requestNotificationEnable() { sendCtrl(IOCTRL_NOTIFY_GET); }

    public void setNotification(boolean on, int type) {
        // Stored before sending so the getters show the requested state at once; the camera's
        // reply later overwrites both fields in onIoctrl.
        notificationState = on ? 1 : 0;
        notificationType = type;
        sendIOCtrl(IOCTRL_NOTIFY_SET, new byte[]{(byte) notificationState, (byte) type, 0, 0});
    }

    public int getNotificationState() { return notificationState; }

    public int getNotificationType() { return notificationType; }

    public boolean isNotificationEnabled() { return notificationState == 1; }

    // ---- SD events and downloads ----

    public void requestListEvent(long start, long end, int type, int channel) {
        // The arguments are reordered for eventRequest, with the list-events code first and the
        // event type last.
        eventRequest(IOCTRL_LIST_EVENTS, channel, start, end, type);
    }

    public void requestDownloadEvent(int channel, long time, int type, int photoNumber) {
        // A single file is requested; photoNumber only shapes the local file name.
        requestDownloadWithCount(channel, time, type, 1, photoNumber);
    }

    /** Asks for an SD event's files (channel, event type, count, start time); they land at getEventFilePath. */
    public void requestDownloadWithCount(int channel, long time, int type, int count, int photoNumber) {
        // The destination is set before the request goes out, so the file the camera sends already
        // has a path to land at.
        receiveFileTo(getEventFilePath(time, type, photoNumber));
        sendIOCtrl(IOCTRL_PLAYBACK, EventDownloadRequest.buildRequest(channel, time, (byte) type, count));
    }

    /** A saved playback's file, fetched from the port the camera gave; it lands at getPlaybackPath. */
    public void startZenreLinDownload(int channel, long time, int type, int port, int photoNumber) {
        receiveFileTo(getPlaybackPath(time, type, photoNumber));
        // The port goes into the count slot of the request, and the file lands under the SD
        // directory rather than the download directory.
        sendIOCtrl(IOCTRL_PLAYBACK, EventDownloadRequest.buildRequest(channel, time, (byte) type, port));
    }

    public void stopDownload2(boolean wait) { cancelDownload(wait); }

    // ---- files ----

    public String getDownloadDir() { return cameraDir("download"); }

    public String getFileSuffix() { return getCapabilities().getFileExtension(); }

    /**
     * For example, time 1000, type 2 and photo 0 give "event_1000_2_0", which the callers prefix
     * with a directory and suffix with the model's file extension.
     */
    private static String eventFileName(long time, int type, int photoNumber) { return "event_" + time + "_" + type + "_" + photoNumber; }

    public String getEventFilePath(long time, int type, int photoNumber) {
        return getDownloadDir() + File.separator + eventFileName(time, type, photoNumber) + getFileSuffix();
    }

    public String getPlaybackPath(long time, int type, int photoNumber) {
        return getSdDir() + File.separator + eventFileName(time, type, photoNumber) + getFileSuffix();
    }

    /**
     * Firmware files are kept per model, so two models never share a firmware.bin or version.txt.
     */
    public String getFirmwareDir() { return getRecordDir() + File.separator + "firmware" + File.separator + getCapabilities().getModelName(); }

    public String getFirmwareFilePath() { return getFirmwareDir() + File.separator + "firmware.bin"; }

    public String getVersionFilePath() { return getFirmwareDir() + File.separator + "version.txt"; }

    /**
     * The resource string is joined directly with the model name, then "/" and the file name.
     */
    private String firmwareUrl(String file) { return context.getString(R.string.firmware_server_url) + getCapabilities().getModelName() + "/" + file; }

    public String getVersionUrl() { return firmwareUrl("version.txt"); }

    public String getMd5Url(File versionFile) { return firmwareUrl("firmware.md5"); }

    public String getImageUrl(File versionFile) { return firmwareUrl("firmware.bin"); }

    /** The version in the file's first line ("1.2.3") is newer than the camera's firmware. */
    public boolean isVersionGreaterThan(File versionFile) {
        // The reader is closed by try-with-resources; a missing or unreadable file returns false,
        // and so does an empty one, whose first line is null.
        try (BufferedReader in = new BufferedReader(new FileReader(versionFile))) {
            String line = in.readLine();
            return line != null && compareVersions(line.trim(), getFirmwareVersion()) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares dot-separated parts numerically and returns the sign of the first difference, so
     * "1.10" is newer than "1.9". A missing part counts as 0, so "1.2" equals "1.2.0".
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parseOrZero(x[i]) : 0, i < y.length ? parseOrZero(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * Non-digits are stripped first, so "v2" gives 2 and "3b1" gives 31; a part with no digits, or
     * one too large for an int, gives 0.
     */
    private static int parseOrZero(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
