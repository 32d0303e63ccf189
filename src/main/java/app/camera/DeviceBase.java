package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.p2p.pppp_api.JswP2PCmd;
import com.p2p.pppp_api.JswP2PReadResult;
import com.p2p.pppp_api.P2PCamChannelEnum;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.VelvaLiaAuthTypeEnum;
import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;
import com.syrevio.util.AESCodec;
import com.zenrelin.device.DeviceException;
import com.zenrelin.device.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.camera.model.DeviceModel;
import app.device.protocol.ByteUtil;
import app.device.protocol.DeviceConfig;
import app.device.protocol.DateUtil;
import app.device.protocol.EventDownloadRequest;
import app.device.protocol.FrameHeader;
import app.device.protocol.FrameRequestBuilder;
import app.device.protocol.PlaybackPacket;
import app.device.protocol.TimeOsdSettings;

/**
 * The camera object every screen holds: one P2P session to a camera found by its DID, opened
 * with the view password. A session thread connects, answers the camera's password challenge,
 * then reads the camera's packets: IOCTRL replies go to the registered {@link DataCallback}s
 * under their IOCTRL type, connection states (5001..5099) and stream events (5111.., 5210..) to
 * the {@link ImageCallback}s' onProgress (and to data-only listeners' onData), decoded pictures
 * to onImageLoaded. The screens' Handlers receive them through these callbacks. Callers know the
 * object also as {@link CameraDevice} and {@link P2PDevice}; {@link #create} makes the one kind.
 */
public abstract class DeviceBase {
    private static final String TAG = "DeviceBase";

    // Connection states (ImageCallback.onProgress what).
    public static final int CONN_CONNECTING = 5001, CONN_NO_NETWORK = 5002, CONN_WRONG_DID = 5003,
            CONN_WRONG_PWD = 5004, CONN_FAIL = 5005, CONN_SESSION_CLOSED = 5006, CONN_NOT_INITIALIZED = 5007,
            AUTH_OK = 5009, AUTH_FAILED = 5010, CONN_CONNECTED = 5099;
    // Stream and picture events.
    public static final int STATUS_RESOLUTION = 5112, CHANNEL_FROM_DEV = 5113, REMOTE_RECORDING = 5114, FRAME_SHOWN = 5115, ONE_PIC_DONE = 5210,
            SHOW_VIDEO = 5212, NO_FRAME = 5213, ONE_PIC_TIMEOUT = 5214, IMAGE_READY = 5215,
            SNAPSHOT_SAVED = 5216, ALIAS_READY = 5217;
    // IOCTRL types: requests, and the replies handled here (a reply is the request type + 1).
    public static final int IOCTRL_VIDEO_START = 1, IOCTRL_VIDEO_STOP = 2, IOCTRL_AUDIO_START = 3,
            IOCTRL_AUDIO_STOP = 4, IOCTRL_DEVINFO_REQ = 5, IOCTRL_DEVINFO_RESP = 6, IOCTRL_PLAYBACK = 7,
            IOCTRL_TIME_SYNC = 25, IOCTRL_PUSH_TOKEN = 41, IOCTRL_ADMIN_PWD = 47, IOCTRL_ADMIN_PWD_RESP = 48, IOCTRL_SET_ARM = 49,
            IOCTRL_SET_ARM_RESP = 50, IOCTRL_USER_PWD = 142, IOCTRL_ADMIN_LOGOUT = 46,
            IOCTRL_GET_ARM = 188, IOCTRL_GET_ARM_RESP = 189;

    private static boolean ppppReady = false;
    private static boolean networkAvailable = true;
    private static boolean initEnabled = false;
    private static String initParams = null;
    private static boolean parallelConnect = false;
    private static File recordRoot = null;
    /** Set by the push code: the app was opened by a notification. */
    public static boolean fetchEventNotifyApns = false;
    private static final Pattern DID_PATTERN = Pattern.compile("[A-Za-z]{1,8}-\\d{6,9}-[A-Za-z]{3,6}");

    // Identity and stored settings (CameraDatabase columns).
    public String deviceId = "";
    /** reserv1 column text: the device's type or alias as stored. */
    public String deviceType = "";
    protected String name = "";
    protected String password = "";
    protected String adminPassword = "";
    protected String alias = "";
    protected long rowId = -1;
    protected int pushMapped = 0;
    protected int armState = -1;
    private int pendingArm = -1;
    protected Bitmap snapshot;
    protected Context context;

    // State read and written by the screens.
    /** The last connection state, 5001..5099. */
    public volatile int getNetInfo = 0;
    public int productType = 0;
    /** The push token still has to reach the camera (sent after its DEVINFO reply). */
    public boolean sendTokenPending = true;
    public boolean reconnectPending, enterLiveView, isAutoDelRec, active, ptBusy, swiping,
            playbackEnabled;
    /** True while a live stream is being received. */
    public volatile boolean streaming = false;
    public int avStatus, cameraIndex, currentChannel, playbackMode;
    /** 0 direct (P2P), 1 relay. */
    public int connectionMode = 0;

    // The session.
    private final JswP2PCmd p2pCmd = new JswP2PCmd();
    private final JswP2PReadResult readResult = new JswP2PReadResult();
    private final byte[] sessionKey = new byte[32];
    private volatile int sessionHandle = -1;
    private volatile boolean authenticated = false;
    private volatile boolean stopped = true;
    private volatile boolean authFailed = false;
    private Thread sessionThread;
    protected DeviceConfig devInfo;
    protected DeviceModel model;

    // Pictures and stream counters.
    private volatile boolean onePicPending = false;
    private long onePicDeadline = 0, lastFrameTime = 0;
    private boolean firstFrameShown = false;
    private int sentChannel = -1;
    /** The camera's SD recording state from the frame head (1 recording), -1 before a frame. */
    protected int sdRecording = -1;
    private volatile Surface surface;
    /** While a recording is fetched into a file, the stream's frames are its bytes. */
    private volatile File recordFile;
    protected volatile boolean videoEnabled = true;
    protected long avBytes = 0;
    protected int videoFrames = 0, audioFrames = 0;
    protected int videoWidth, videoHeight;

    private final List<DataCallback> dataCallbacks = new CopyOnWriteArrayList<>();
    private final List<ImageCallback> imageCallbacks = new CopyOnWriteArrayList<>();

    public DeviceBase(Context context) {
        setContext(context);
        if (initEnabled && initParams != null) {
            initPppp(initParams);
        }
    }

    // ---- the P2P library ----

    /** Starts the P2P library with its built-in parameters. */
    public static int initPppp() {
        JswP2PCmd.initialize();
        ppppReady = true;
        return 0;
    }

    /** Starts the P2P library with the given init string; returns its result (&lt; 0 failed). */
    public static int initPppp(String params) {
        int ret = PPPP_APIs.PPPP_Initialize(params.getBytes());
        AESCodec.AES_Init();
        ppppReady = ret >= 0 || ppppReady;
        return ret;
    }

    public static void deinitPppp() {
        if (ppppReady) {
            PPPP_APIs.PPPP_DeInitialize();
        }
        JswP2PCmd.deInitialize();
        ppppReady = false;
    }

    public static void reinitialize(String params) {
        deinitPppp();
        initPppp(params);
    }

    public static void setInitEnabled(boolean enabled) { initEnabled = enabled; }

    public static void setInitParams(String params) { initParams = params; }

    protected static String initString() { return initParams; }

    public static void setNetworkAvailable(boolean available) { networkAvailable = available; }

    /** Connections start at once instead of staggered. */
    public static void setParallelConnect(boolean on) { parallelConnect = on; }

    // ---- DIDs and texts ----

    /** A CS2 DID: letters, digits and check letters, dash-separated, e.g. "ABCD-123456-EFGHI". */
    public static boolean isValidDid(String did) {
        return did != null && DID_PATTERN.matcher(did).matches();
    }

    /** Upper case, with the dashes between letters and digits put back: "abcd123456efghi" gives "ABCD-123456-EFGHI". */
    public static String normalizeDid(String did) {
        Matcher m = Pattern.compile("([A-Z]+)-?(\\d+)-?([A-Z]+)").matcher(did.trim().toUpperCase());
        return m.matches() ? m.group(1) + "-" + m.group(2) + "-" + m.group(3) : did;
    }

    /** The first DID in a server reply, null if none. */
    public static String parseDid(String reply) {
        Matcher m = DID_PATTERN.matcher(reply == null ? "" : reply);
        return m.find() ? m.group() : null;
    }

    /** True when the push server's mapping list names the DID. */
    public static boolean containsMapping(String reply, String did) {
        return reply != null && did != null && did.length() > 0 && reply.contains(did);
    }

    /** The folder for recordings, snapshots and the database backup. */
    public static String getRecordDir() {
        return (recordRoot != null ? recordRoot : Environment.getExternalStorageDirectory()).getPath();
    }

    /** The folder exists, created when missing. */
    public static boolean ensureDirectory(String dir) {
        File f = new File(dir);
        return f.isDirectory() || f.mkdirs();
    }

    public static String getNetInfoText() {
        return "API ver:" + PPPP_APIs.ms_verAPI + " initialized:" + ppppReady + " network:" + networkAvailable;
    }

    // ---- identity ----

    /** The DID. */
    public String getDeviceId() { return deviceId; }

    public void setDeviceUid(String did) { deviceId = did == null ? "" : did; }

    /** The camera's name. */
    public String getName() { return name; }

    public void setName(String name) { this.name = name == null ? "" : name; }

    /** Name and DID, for logs. */
    public String getDisplayName() { return name + "(" + deviceId + ")"; }

    /** The view password. */
    public String getPassword() { return password; }

    public void setPassword(String pwd) { password = pwd == null ? "" : pwd; }

    public long getRowId() { return rowId; }

    public void setRowId(long id) { rowId = id; }

    /** The administrator password (reserv2 column). */
    public String getAdminPassword() { return adminPassword; }

    public void setAdminPassword(String pwd) { adminPassword = pwd == null ? "" : pwd; }

    /** The alias the camera reports (reserv1 column). */
    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias == null ? "" : alias; }

    /** The push mapping flag (reserv3 column): 1 mapped. */
    public int getPushMapped() { return pushMapped; }

    public void setPushMapped(int mapped) { pushMapped = mapped; }

    /** Arm (notification) state: -1 unknown, 0 off, 1 on. */
    public int getArmState() { return armState; }

    public void setArmState(boolean on) { armState = on ? 1 : 0; }

    public boolean isArmed() { return armState == 1; }

    public Bitmap getSnapshot() { return snapshot; }

    public void setContext(Context context) {
        if (context != null) {
            this.context = context;
            if (recordRoot == null) {
                recordRoot = context.getApplicationContext().getExternalFilesDir(null);
            }
        }
    }

    /** Alarm and notify flags from the app settings: notifications on arm. */
    public void setAlarmFlags(boolean alarm, boolean notify) {
        if (armState == -1 && alarm) {
            armState = notify ? 1 : 0;
        }
    }

    /** Hands the push token to the camera once it is connected (DEVINFO reply), else later. */
    public void setPushToken(String app, String token) {
        if (authenticated) {
            sendIOCtrl(IOCTRL_PUSH_TOKEN, (app + ":" + token).getBytes());
        } else {
            sendTokenPending = true;
        }
    }

    // ---- listeners ----

    public void addDataListener(DataCallback cb) { if (cb != null && !dataCallbacks.contains(cb)) dataCallbacks.add(cb); }

    public void removeDataListener(DataCallback cb) { dataCallbacks.remove(cb); }

    public void addStateListener(ImageCallback cb) { if (cb != null && !imageCallbacks.contains(cb)) imageCallbacks.add(cb); }

    public void removeStateListener(ImageCallback cb) { imageCallbacks.remove(cb); }

    public void addListener(DataCallback cb) { addDataListener(cb); }

    public void removeListener(DataCallback cb) { removeDataListener(cb); }

    public void addListener(StateListener cb) { addStateListener(cb); }

    public void removeListener(StateListener cb) { removeStateListener(cb); }

    public void addDataCallback(DataCallback cb) { addDataListener(cb); }

    public void removeDataCallback(DataCallback cb) { removeDataListener(cb); }

    public void addCallback(DataCallback cb) { addDataListener(cb); }

    public void removeCallback(DataCallback cb) { removeDataListener(cb); }

    public void addImageCallback(ImageCallback cb) { addStateListener(cb); }

    public void removeImageCallback(ImageCallback cb) { removeStateListener(cb); }

    public void addImageListener(ImageCallback cb) { addStateListener(cb); }

    public void registerListener(DataCallback cb) { addDataListener(cb); }

    public void unregisterListener(DataCallback cb) { removeDataListener(cb); }

    public void registerDataCallback(DataCallback cb) { addDataListener(cb); }

    public void unregisterDataCallback(DataCallback cb) { removeDataListener(cb); }

    public void registerImageCallback(ImageCallback cb) { addStateListener(cb); }

    public void unregisterImageCallback(ImageCallback cb) { removeStateListener(cb); }

    /** A state or event to every listener: onProgress, or onData for data-only listeners. */
    protected void notifyState(int what, int arg1, int arg2) {
        for (ImageCallback cb : imageCallbacks) {
            cb.onProgress(what, this, arg1, arg2);
        }
        for (DataCallback cb : dataCallbacks) {
            if (!imageCallbacks.contains(cb)) {
                cb.onData(what, this, null);
            }
        }
    }

    protected void notifyData(int type, byte[] data) {
        for (DataCallback cb : dataCallbacks) {
            cb.onData(type, this, data);
        }
    }

    protected void setStatus(int code) {
        getNetInfo = code;
        notifyState(code, 0, 0);
    }

    // ---- connection ----

    /** Starts connecting after delayMs. */
    public void connect(int delayMs) { startConnection(delayMs); }

    /** Reconnects after delayMs: the session is closed, then opened again. */
    public void reConnect(int delayMs) {
        disconnect(true);
        startConnection(delayMs);
    }

    /** Opens the session on its own thread after delayMs; false when one is already running. */
    public synchronized boolean startConnection(int delayMs) {
        if (sessionThread != null && sessionThread.isAlive()) {
            return false;
        }
        stopped = false;
        sessionThread = new Thread(() -> runSession(delayMs), "P2P-" + deviceId);
        sessionThread.start();
        return true;
    }

    /** Closes the session; the session thread ends. With wait, returns only after it has ended. */
    public void disconnect(boolean wait) {
        Thread thread;
        synchronized (this) {
            stopped = true;
            thread = sessionThread;
        }
        closeSession();
        if (wait && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        streaming = false;
    }

    /** The session was lost or refused: closes it and stops any stream. */
    public void abnormalDisconnect() {
        stopAV();
        disconnect(false);
    }

    /** Forgets the session and the pictures (camera removed). */
    public void cleanUp() {
        disconnect(false);
        dataCallbacks.clear();
        imageCallbacks.clear();
        snapshot = null;
    }

    /** Called by a screen when it has taken over (true) or given up (false) the connection. */
    public void setConnected(boolean connected) {
        if (!connected) {
            disconnect(false);
        }
    }

    public boolean isConnected() { return sessionHandle >= 0 && authenticated; }

    /** The camera accepted the view password. */
    public boolean authorized() { return authenticated; }

    /** The camera refused the view password. */
    public boolean isNotAuth() { return authFailed; }

    /** A picture is being taken from the live stream. */
    public boolean isOnePicPending() { return onePicPending; }

    /** The app closed the session (or the camera refused the password). */
    public boolean isStopped() { return stopped; }

    /** The session thread is alive. */
    public boolean connectThread() {
        Thread t = sessionThread;
        return t != null && t.isAlive();
    }

    private void closeSession() {
        int handle = sessionHandle;
        sessionHandle = -1;
        authenticated = false;
        if (handle >= 0) {
            p2pCmd.disconnect(handle);
        }
    }

    private void runSession(int delayMs) {
        try {
            if (delayMs > 0 && !parallelConnect) {
                Thread.sleep(delayMs);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (stopped) {
            return;
        }
        if (!networkAvailable) {
            setStatus(CONN_NO_NETWORK);
            return;
        }
        if (!ppppReady) {
            setStatus(CONN_NOT_INITIALIZED);
            return;
        }
        setStatus(CONN_CONNECTING);
        int handle;
        try {
            handle = p2pCmd.connect(deviceId);
        } catch (DeviceException e) {
            Log.d(TAG, deviceId + " connect failed: " + e.getMessage());
            setStatus(e.getErrorCode() == ErrorCode.NO_SUCH_DEVICE ? CONN_WRONG_DID : CONN_FAIL);
            return;
        }
        synchronized (this) {
            if (stopped) {
                p2pCmd.disconnect(handle);
                return;
            }
            authFailed = false;
            sessionHandle = handle;
        }
        boolean closedByPeer = false;
        while (!stopped && sessionHandle == handle) {
            try {
                readNextPacket(handle);
            } catch (DeviceException e) {
                if (e.getErrorCode() == ErrorCode.TIMEOUT) {
                    checkTimeouts();
                    continue;
                }
                closedByPeer = !stopped;
                break;
            }
        }
        if (sessionHandle == handle) {
            closeSession();
        }
        streaming = false;
        if (closedByPeer) {
            setStatus(CONN_SESSION_CLOSED);
        }
    }

    private void readNextPacket(int handle) throws DeviceException {
        p2pCmd.readCamData(handle, sessionKey, P2PCamChannelEnum.IOCTRL.getType(), readResult, 500, authenticated);
        int type = readResult.getpStreamIOHead().getStreamType();
        byte[] data = Arrays.copyOf(readResult.getDataBuf(), readResult.getDataSize());
        if (type == VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType()) {
            handleAuth(readResult.getStAuthHead().getAuthType(), data);
        } else if (type == VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType()) {
            handleIoctrl(readResult.getStIOCtrlHead().getIoCtrlType(), data);
        } else if (type == VelvaLiaSteamIOTypeEnum.SIO_TYPE_VIDEO.getType()) {
            avBytes += data.length;
            if (recordFile != null) {
                appendToRecordFile(data);
            } else {
                handleFrameHead(readResult.getStFrameHead());
                handleVideoFrame(data);
            }
        } else if (type == VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUDIO.getType()) {
            avBytes += data.length;
            audioFrames++;
            handleAudioFrame(data);
        }
    }

    /**
     * The camera's challenge is answered with it AES-encrypted under the view password; its OK
     * carries the session key encrypted the same way, its FAILED means a wrong password.
     */
    private void handleAuth(int authType, byte[] data) throws DeviceException {
        byte[] pwd = Arrays.copyOf(password.getBytes(), 16); // the AES key: the password, zero-padded
        if (authType == VelvaLiaAuthTypeEnum.AUTH_TYPE_REQ.getType() && data.length >= 16) {
            Arrays.fill(sessionKey, (byte) 0);
            byte[] secret = new byte[32];
            if (AESCodec.AES_Encrypt(128, Arrays.copyOf(data, 16), 16, pwd, pwd.length, secret) > 0) {
                p2pCmd.sendIOCtrl(sessionHandle, sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType(),
                        VelvaLiaAuthTypeEnum.AUTH_TYPE_OK.getType(), secret, 16, false);
            }
        } else if (authType == VelvaLiaAuthTypeEnum.AUTH_TYPE_OK.getType() && data.length >= 16
                && AESCodec.AES_Decrypt(128, Arrays.copyOf(data, 16), 16, pwd, pwd.length, sessionKey) > 0) {
            authenticated = true;
            setStatus(CONN_CONNECTED);
            notifyState(AUTH_OK, 0, 0);
            sendIOCtrl(IOCTRL_DEVINFO_REQ, new byte[4]);
        } else if (authType == VelvaLiaAuthTypeEnum.AUTH_TYPE_FAILED.getType()) {
            authFailed = true;
            stopped = true;
            setStatus(CONN_WRONG_PWD);
            notifyState(AUTH_FAILED, 0, 0);
        }
    }

    /** Keeps what the camera reports about itself, then hands the reply on under its type. */
    protected void handleIoctrl(int type, byte[] data) {
        switch (type) {
            case IOCTRL_DEVINFO_RESP:
                DeviceConfig info = new DeviceConfig();
                info.parse(data, 0);
                devInfo = info;
                model = new DeviceModel(context, info.getModelNameText());
                String reported = info.getDeviceAlias();
                if (reported != null && reported.length() > 0 && !reported.equals(alias)) {
                    alias = reported;
                    notifyState(ALIAS_READY, 0, 0);
                }
                break;
            case IOCTRL_GET_ARM_RESP:
                if (data.length > 0) {
                    armState = data[0];
                }
                break;
            case IOCTRL_SET_ARM_RESP:
                if (data.length > 0 && data[0] == 0 && pendingArm >= 0) {
                    armState = pendingArm;
                }
                pendingArm = -1;
                break;
        }
        onIoctrl(type, data);
        notifyData(type, data);
    }

    /** Lets the subclasses keep state from a reply before the listeners get it. */
    protected void onIoctrl(int type, byte[] data) {
    }

    /** The channel the camera sends (5113) and its SD recording state (5114), each when it changes. */
    private void handleFrameHead(FrameHeader head) {
        if (head.getChannel() != sentChannel) {
            sentChannel = head.getChannel();
            notifyState(CHANNEL_FROM_DEV, 0, sentChannel);
        }
        if ((head.getFlags() & 1) != sdRecording) {
            sdRecording = head.getFlags() & 1;
            notifyState(REMOTE_RECORDING, 0, sdRecording);
        }
    }

    /** Decodes a picture frame (JPEG/PNG), shows it on the surface and hands it on. */
    private void handleVideoFrame(byte[] frame) {
        videoFrames++;
        if (!videoEnabled) {
            return;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (bmp == null) {
            return;
        }
        if (bmp.getWidth() != videoWidth || bmp.getHeight() != videoHeight) {
            videoWidth = bmp.getWidth();
            videoHeight = bmp.getHeight();
            notifyState(STATUS_RESOLUTION, videoWidth, videoHeight);
        }
        Surface s = surface;
        if (s != null && s.isValid()) {
            try {
                Canvas canvas = s.lockCanvas(null);
                canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                s.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                Log.w(TAG, "draw failed: " + e.getMessage());
            }
        }
        lastFrameTime = System.currentTimeMillis();
        if (!firstFrameShown) {
            firstFrameShown = true;
            notifyState(SHOW_VIDEO, 0, 0);
        }
        notifyState(FRAME_SHOWN, videoWidth, videoHeight);
        if (onePicPending) {
            onePicPending = false;
            snapshot = bmp;
            notifyState(IMAGE_READY, 0, 0);
            notifyState(ONE_PIC_DONE, 0, 0);
        }
        for (ImageCallback cb : imageCallbacks) {
            cb.onImageLoaded(bmp, this);
        }
    }

    /** Audio is played by the subclass. */
    protected void handleAudioFrame(byte[] pcm) {
    }

    /** Ten seconds of a started stream without a picture give NO_FRAME; a missed one-picture ONE_PIC_TIMEOUT. */
    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        if (streaming && now - lastFrameTime > 10000) {
            lastFrameTime = now;
            notifyState(NO_FRAME, 0, 0);
        }
        if (onePicPending && now > onePicDeadline) {
            onePicPending = false;
            stopAV();
            notifyState(ONE_PIC_TIMEOUT, 0, 0);
        }
    }

    // ---- commands ----

    /** Sends one IOCTRL request; the bytes written, or &lt; 0 when not connected or the write failed. */
    public int sendIOCtrl(int type, byte[] data) {
        int handle = sessionHandle;
        if (handle < 0 || !authenticated) {
            return -1;
        }
        try {
            synchronized (p2pCmd) {
                p2pCmd.sendIOCtrl(handle, sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(), type,
                        data, data == null ? 0 : data.length, true);
            }
            return 20 + (data == null ? 0 : data.length);
        } catch (DeviceException e) {
            Log.w(TAG, deviceId + " IOCTRL " + type + " not sent: " + e.getMessage());
            return -2;
        }
    }

    /** One IOCTRL request whose payload is a little-endian int. */
    public int sendIoCtrlInt(int type, int value) { return sendIOCtrl(type, ByteUtil.intToBytes(value)); }

    public int sendAdminPassword(byte[] pwd) { return sendIOCtrl(IOCTRL_ADMIN_PWD, pwd); }

    public int sendUserPassword(int user, byte[] pwd) {
        byte[] data = new byte[pwd.length + 1];
        data[0] = (byte) user;
        System.arraycopy(pwd, 0, data, 1, pwd.length);
        return sendIOCtrl(IOCTRL_USER_PWD, data);
    }

    public void logoutAdmin() { sendIOCtrl(IOCTRL_ADMIN_LOGOUT, new byte[4]); }

    /** Asks the camera to arm or disarm, with the admin password; the reply is IOCTRL 50. */
    public int setArmed(boolean on, String pwd) {
        byte[] p = pwd == null ? new byte[0] : pwd.getBytes();
        byte[] data = new byte[p.length + 1];
        data[0] = (byte) (on ? 1 : 0);
        System.arraycopy(p, 0, data, 1, p.length);
        pendingArm = data[0];
        return sendIOCtrl(IOCTRL_SET_ARM, data);
    }

    /** Motion mask requests: get (reply 163) and set (reply 161), as ActivityMotionMask reads the replies. */
    public static final int IOCTRL_GET_MOTION_MASK = 162, IOCTRL_SET_MOTION_MASK = 160;

    public void fetchMotionMaskStatus() { sendIOCtrl(IOCTRL_GET_MOTION_MASK, new byte[4]); }

    /** Private mask requests: get 172 (reply 173, laid out as the set 170 request) and set 170. */
    public void fetchPrivateMaskStatus() { sendIOCtrl(172, new byte[4]); }

    public int setMotionMask(int mask, int inverse) {
        byte[] data = new byte[8];
        System.arraycopy(ByteUtil.intToBytes(mask), 0, data, 0, 4);
        System.arraycopy(ByteUtil.intToBytes(inverse), 0, data, 4, 4);
        return sendIOCtrl(IOCTRL_SET_MOTION_MASK, data);
    }

    public int setPrivateMask(byte channel, byte type, byte flag, byte[] mask) {
        byte[] data = new byte[4 + mask.length];
        data[0] = channel;
        data[1] = type;
        data[2] = flag;
        System.arraycopy(mask, 0, data, 4, mask.length);
        return sendIOCtrl(170, data);
    }

    public void fetchTimeStampStatus() { sendIOCtrl(114, new byte[4]); }

    public int setTimeStamp(boolean enabled, int position, int x, int color, int format) {
        return sendIOCtrl(116, new TimeOsdSettings(enabled, position, x, color, format).toBytes());
    }

    // ---- pictures ----

    /** Takes one picture from the live stream: IMAGE_READY with it, ONE_PIC_TIMEOUT after 10 s without. */
    public void startGetOnePicFromRealStream() {
        onePicDeadline = System.currentTimeMillis() + 10000;
        onePicPending = true;
        startVideoStream(0, (byte) currentChannel);
    }

    public void stopGetOnePicFromRealStream() {
        if (onePicPending) {
            onePicPending = false;
            stopAV();
        }
    }

    public void stopGetOnePic() { stopGetOnePicFromRealStream(); }

    /** The picture for the time-stamp preview. */
    public void startSnapshot() { startGetOnePicFromRealStream(); }

    public void finishSnapshot() { stopGetOnePicFromRealStream(); }

    /** Saves the last picture as the camera's snapshot file; SNAPSHOT_SAVED when written. */
    public void processImage(Context context) {
        Bitmap bmp = snapshot;
        if (bmp == null) {
            return;
        }
        File dir = new File(getSnapshotDir());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "snapshot.jpg"))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            notifyState(SNAPSHOT_SAVED, 0, 0);
        } catch (IOException e) {
            Log.w(TAG, "snapshot not saved: " + e.getMessage());
        }
    }

    // ---- streams ----

    protected int startVideoStream(int quality, byte channel) {
        streaming = true;
        recordFile = null;
        firstFrameShown = false;
        sentChannel = sdRecording = -1;
        videoWidth = videoHeight = 0; // each stream reports its size with its first picture
        lastFrameTime = System.currentTimeMillis();
        return sendIOCtrl(IOCTRL_VIDEO_START, new byte[]{(byte) quality, channel, 0, 0});
    }

    /** Stops video and audio. */
    public void stopAV() {
        streaming = false;
        recordFile = null;
        sendIOCtrl(IOCTRL_VIDEO_STOP, new byte[]{(byte) currentChannel, 0, 0, 0});
        sendIOCtrl(IOCTRL_AUDIO_STOP, new byte[]{(byte) currentChannel, 0, 0, 0});
    }

    public void stopAv() { stopAV(); }

    protected void setSurfaceInternal(Surface surface) { this.surface = surface; }

    /** The stream's frames go to the file (null: decoded again); the file starts empty. */
    protected void receiveFileTo(String path) {
        File file = path == null ? null : new File(path);
        if (file != null && (file.getParentFile().mkdirs() || file.delete())) {
            Log.d(TAG, "receiving " + path);
        }
        recordFile = file;
    }

    private void appendToRecordFile(byte[] data) {
        try (OutputStream out = new FileOutputStream(recordFile, true)) {
            out.write(data);
        } catch (IOException | NullPointerException e) {
            Log.w(TAG, "recording not written: " + e.getMessage());
        }
    }

    /**
     * Asks for a recording to be played: mode (2 play, 3 download), quality, channel, start time;
     * sound with it. A download, or an mp4 model's playback (download file name), arrives as a file.
     */
    public void startRecordPlayback(int mode, int quality, byte channel, long time, boolean sound) {
        playbackMode = mode;
        streaming = true;
        String ext = getCapabilities().getFileExtension();
        receiveFileTo(mode == 3 ? getSdDir() + File.separator + DateUtil.getVideoFileName(time) + ext
                : ".mp4".equals(ext) ? getSdDir() + File.separator + getDownloadFileName() : null);
        sendIOCtrl(IOCTRL_PLAYBACK, PlaybackPacket.build(channel, mode, quality, time));
        if (sound) {
            sendIOCtrl(IOCTRL_AUDIO_START, new byte[]{channel, 0, 0, 0});
        }
    }

    /** Stops the download of a recording (playback mode 3 = stop) and drops its part; with wait, the stream too. */
    public void cancelDownload(boolean wait) {
        File part = recordFile;
        receiveFileTo(null);
        if (part != null && part.delete()) {
            Log.d(TAG, "download dropped: " + part);
        }
        sendIOCtrl(IOCTRL_PLAYBACK, PlaybackPacket.build(currentChannel, 0, 3, 0L));
        if (wait) {
            stopAV();
        }
    }

    /** Downloads a recording: mode 3, quality, channel, start time (see startRecordPlayback). */
    public void startDownload(int mode, int quality, int channel, long time, boolean sound) {
        startRecordPlayback(mode, quality, (byte) channel, time, sound);
    }

    /** Deletes a recorded event on the camera (reply 109). */
    public void removeEvent(int channel, long time) {
        sendIOCtrl(108, FrameRequestBuilder.build(channel, time, 0, 1));
    }

    // ---- model and files ----

    /** The model's capabilities, known after the DEVINFO reply (BaseProfile until then). */
    public DeviceModel getCapabilities() {
        if (model == null) {
            model = new DeviceModel(context);
        }
        return model;
    }

    public DeviceModel getDeviceInfo() { return getCapabilities(); }

    /** OV/SC series (the newer live view): ZenreLin cameras and models from code 600 on. */
    public boolean isRunning() { return isZenreLin() || getCapabilities().getModelCode() >= 600; }

    public boolean isZenreLin() { return "ZenreLin".equals(deviceType); }

    /** Decoding to a surface. */
    public boolean isHwH264() { return surface != null; }

    protected String cameraDir(String sub) {
        return getRecordDir() + File.separator + deviceId + File.separator + sub;
    }

    /** Recordings saved on the phone. */
    public String getSdDir() { return cameraDir("record"); }

    public String getSnapshotDir() { return cameraDir("snapshot"); }

    /** The file a downloaded recording is written to. */
    public String getDownloadFileName() { return "download" + getCapabilities().getFileExtension(); }
}
