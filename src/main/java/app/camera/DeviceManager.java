/*
 * Keeps one process-wide list of camera objects built from the local camera database, and acts as
 * the state and data listener of each camera, forwarding every callback as an Android Message to
 * an internal handler and to a handler supplied by the caller. init must run first: it creates
 * both internal handlers, clears the list and starts the peer-to-peer layer; getCameras or
 * reloadCameras then fill the list and start connections. The internal device handler reacts to
 * image, authorization, device-info and alias events. A second handler, passed to the push client
 * by setupGcm, reacts to push results by registering or removing per-camera mappings on background
 * threads and storing the mapping state in the database. The device id, channel and flag parsed
 * from push-notification info live in static fields that reset clears.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;

import app.camera.model.DeviceModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself on each camera it adds through addListeners, and detaches in disconnectAll and
 * removeCamera, so it receives callbacks only from cameras it has added.
 */
public class DeviceManager implements StateListener, DataListener {
    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * Both deviceHandler and callbackHandler stay null until init; sendMessage skips a null
     * handler, so callbacks that arrive before init are dropped.
     */
    private Handler deviceHandler;
    /**
     * Handed to PushClient in setupGcm, so setupGcm only passes a live handler after init has run.
     */
    private Handler gcmHandler;
    private Handler callbackHandler;

    /**
     * The list and the FCM fields are static, so any DeviceManager made with the public
     * constructor shares the same cameras and FCM state as the one from getInstance.
     */
    private static DeviceManager instance = null;
    private static List<CameraDevice> cameras = new ArrayList<>();
    private static DeviceBase currentCamera = null;
    private static int channel = 0;
    /**
     * -1 marks that no FCM info has been set; reset restores it.
     */
    private static int eventType = -1;
    private static boolean fcmInfoSet = false;
    private PushClient gcmClient;
    private Context context;
    /**
     * Applied to each camera only when reloadCameras builds it, so setAutoFlags must run before
     * the reload to reach those cameras.
     */
    private boolean alarmEnabled = false, notifyEnabled = false;
    /**
     * While true, DeviceEventHandler drops image events instead of processing them.
     */
    private boolean suspended = false;

    public DeviceManager(Context context) {
        // Keeping the application context stops this long-lived object from holding on to a
        // shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * A camera counts as online when it supports PTZ or is running. Names come out in list order,
     * the same order getOnlineCamera counts in, so result[i] names the camera getOnlineCamera(i)
     * returns while the list is unchanged.
     */
    public static String[] getOnlineCameraNames(){
        List<String> names = new ArrayList<>();
        for(DeviceBase camera : cameras){
            if(camera.getCapabilities().isPtzSupported() || camera.isRunning()){
                names.add(camera.getName());
            }
        }
        String[] result = new String[names.size()];
        for(int i=0; i<result.length; i++){
            result[i] = names.get(i);
        }
        return result;
    }

    /**
     * Case-sensitive match on the device id; a null did always gives null. hasCamera, by contrast,
     * ignores case.
     */
    public static CameraDevice findCameraByDid(String did) {
        for (CameraDevice camera : cameras) {
            if (did != null && did.equals(camera.getDeviceId())) {
                return camera;
            }
        }
        return null;
    }

    /**
     * Example: "ABC:2:1" gives did ABC, channel 2 and type 1, while "ABC" alone gives channel 0
     * and type 0. A non-numeric second or third token throws NumberFormatException from
     * Integer.valueOf.
     */
    public static void parseFcmInfo(String fcmInfo) {
        String[] tokens = fcmInfo.split(":");
        setFcmInfo(tokens[0],
                tokens.length > 1 ? Integer.valueOf(tokens[1]) : 0,
                tokens.length > 2 ? Integer.valueOf(tokens[2]) : 0);
    }

    /**
     * Formats FCM info as "did:channel:flag".
     *
     * @param did device id
     * @param channel channel, 0 when null
     * @param eventType written as 1 when set, else 0
     * @return formatted FCM info.
     */
    public static String formatFcmInfo(String did, String channel, boolean eventType){
        // The channel string is inserted as given, so formatFcmInfo("ABC", "3", true) yields
        // "ABC:3:1", which parseFcmInfo reads back as channel 3, type 1.
        return did + ":" + (channel==null ? 0 : channel) + ":" + (eventType ? 1 : 0);
    }

    private static void setFcmInfo(String did, int ch, int type) {
        fcmInfoSet = true;
        // A did not in the list leaves currentCamera null, so hasFcmDid stays false even though
        // fcmInfoSet is true.
        currentCamera = findCameraByDid(did);
        channel = ch;
        eventType = type;
        Log.d(TAG, "setFcmInfo, device id=" + did + " channel=" + channel + " event type=" + eventType);
    }

    /**
     * Returns the row id of the first camera whose device id equals did exactly, or -1 for a null
     * or unknown did; updateCameraStatus uses it as the database row to write.
     */
    private long getCameraIdByDid(String did) {
        if (did != null) {
            for (DeviceBase camera : cameras) {
                if (camera.getDeviceId().equals(did)) {
                    return camera.getRowId();
                }
            }
        }
        return -1;
    }

    /**
     * The connectivity result is handed to DeviceBase and returned.
     */
    private boolean initNetwork(Context context) {
        // Passing null for the type array skips recording the network type.
        boolean available = isNetworkAvailable(context, null);
        DeviceBase.setNetworkAvailable(available);
        return available;
    }

    /**
     * Runs when GcmHandler gets a token. Without a token it does nothing; otherwise queryMapping
     * and then checkAndRegister run in that order on one new thread, off the caller's thread.
     */
    private void startGcmRegistration() {
        gcmClient = PushClient.getInstance();
        if (gcmClient.getToken() == null) {
            return;
        }
        new Thread(() -> {
            gcmClient.queryMapping();
            gcmClient.checkAndRegister();
        }).start();
    }

    /**
     * Runs on a changed token: registration is checked first, then mappings are updated for every
     * camera with the flag true, whereas registerDevices passes false. getCameras may load the
     * list from the database on this background thread.
     */
    private void onNewGcmToken(){
        gcmClient = PushClient.getInstance();
        if (gcmClient.getToken() == null) {
            return;
        }
        new Thread(() -> {
            gcmClient.checkAndRegister();
            gcmClient.updateMappings(getCameras(), true);
        }).start();
    }

    /**
     * With no cached token, the token is requested asynchronously and set on the camera only when
     * the task succeeds with a non-null result; a failed task leaves the camera unchanged.
     */
    public void sendGcmToken(Context context, DeviceBase camera){
        String appName = context.getPackageName();
        String token = PushClient.getInstance().getToken();
        if(token == null) {
            PushClient.getInstance().getInstanceId(task -> {
                if(task.isSuccessful() && task.getResult() != null){
                    camera.setPushToken(appName, task.getResult().getToken());
                    Log.d(TAG, "Set gcm token=" + task.getResult().getToken() + " appId=" + appName);
                }
            });
        }else{
            camera.setPushToken(appName, token);
            Log.d(TAG, "Set gcm token=" + token + " appId=" + appName);
        }
    }

    /**
     * getCameras runs inside the new thread, so an empty list is loaded from the database on that
     * thread.
     */
    private void registerDevices() {
        gcmClient = PushClient.getInstance();
        if (gcmClient.getToken() == null) {
            return;
        }
        new Thread(() -> gcmClient.updateMappings(getCameras(), false)).start();
    }

    /**
     * Only stores the flags; cameras already in the list keep theirs until reloadCameras rebuilds
     * them.
     */
    public void setAutoFlags(boolean alarmOn, boolean notifyOn){
        alarmEnabled = alarmOn;
        notifyEnabled = notifyOn;
    }

    public int getEventType() {
        return eventType;
    }

    /** The FCM info flag: 1 when the live view was opened from a call notification. */
    public int getExitFlag() {
        return eventType;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * True only after setFcmInfo found its did in the list; reset or setCurrentCamera(null) turns
     * it false.
     */
    public boolean hasFcmDid() {
        return fcmInfoSet && currentCamera != null;
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context matters only on that
     * first call and later arguments are ignored.
     */
    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /**
     * Case-sensitive comparison; returns -1 when no camera has the did, including for a null did.
     */
    public static int indexOfDid(String did) {
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).getDeviceId().equals(did)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Matches by device id, so a different object with the same did gets the same index.
     */
    public static int indexOfCamera(DeviceBase camera) {
        return indexOfDid(camera.getDeviceId());
    }

    public int getCount() {
        return cameras == null ? 0 : cameras.size();
    }

    /**
     * An out-of-range index gives null instead of throwing.
     */
    public static CameraDevice getCameraAt(int index) {
        if (index >= 0 && index < cameras.size()) {
            return cameras.get(index);
        }
        return null;
    }

    /**
     * The index counts only online cameras: with [offline A, running B, PTZ-capable C], index 0
     * gives B, 1 gives C and 2 gives null.
     */
    public static DeviceBase getOnlineCamera(int index) {
        int ix = 0;
        for (DeviceBase camera : cameras) {
            if (camera.getCapabilities().isPtzSupported() || camera.isRunning()) {
                if (ix == index) {
                    return camera;
                }
                ix++;
            }
        }
        return null;
    }

    /**
     * Valid did that starts with one of the given prefixes; any valid did when none given.
     */
    public static boolean isValidDidWithPrefix(String did, String[] prefixes) {
        if (DeviceBase.isValidDid(did)) {
            if (prefixes.length == 0) {
                return true;
            }
            for (String prefix : prefixes) {
                // The did is uppercased before comparing, so prefixes only match when written in
                // uppercase: "abc123" matches "ABC" but not "abc".
                if (did.toUpperCase().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public DeviceBase getCurrentCamera() {
        return currentCamera;
    }

    /**
     * The cast throws ClassCastException when the current camera is not a P2PDevice; a null
     * current camera comes back as null.
     */
    public P2PDevice getCamera() {
        return (P2PDevice) currentCamera;
    }

    /**
     * Also changes hasFcmDid, getFcmDid and which cameras reloadCameras connects.
     */
    public void setCurrentCamera(DeviceBase camera) {
        currentCamera = camera;
    }

    public String getFcmDid() {
        return currentCamera != null ? currentCamera.getDeviceId() : null;
    }

    /**
     * Loads only when the list is empty and the database count is above zero. The live static list
     * is returned, so changes a caller makes to it change this manager's state.
     */
    public List<CameraDevice> getCameras() {
        if (cameras.size() == 0) {
            if (loadCameras(context) > 0) {
                reloadCameras(false);
            }
        }
        return cameras;
    }

    /**
     * Duplicates are judged by equals; listeners are attached only when the camera is actually
     * added.
     */
    private boolean addCamera(CameraDevice camera) {
        if (camera == null) {
            return false;
        }
        if (cameras.contains(camera)) {
            return false;
        }
        addListeners(camera);
        return cameras.add(camera);
    }

    /**
     * Ignores case and stops at the first match.
     */
    public boolean hasCamera(String did) {
        boolean found = false;
        for (DeviceBase camera : cameras) {
            if (did != null && did.equalsIgnoreCase(camera.getDeviceId())) {
                found = true;
            } else {
                found = false;
            }
            if (found) {
                break;
            }
        }
        return found;
    }

    private void addListeners(DeviceBase camera) {
        camera.addStateListener(this);
        camera.addDataListener(this);
    }

    /**
     * With a non-empty list and alsoStop false, the current count is returned without reading the
     * database. With alsoStop true, connected cameras are disconnected on their own threads, which
     * need not have finished when the list is rebuilt. A null result from the database keeps the
     * old list, even after those disconnects started.
     */
    public int reloadCameras(boolean alsoStop) {
        int group = 0;
        Log.i(TAG, "loadCamerasFromDb");
        if (cameras.size() > 0) {
            if (alsoStop) {
                Log.w(TAG, "Stop all devices connection and clear devices list!!");
                for (int ix = 0; ix < cameras.size(); ix++) {
                    DeviceBase camera = cameras.get(ix);
                    if (camera.isConnected()) {
                        new Thread(() -> camera.disconnect(true)).start();
                    }
                }
            } else {
                return cameras.size();
            }
        }

        List<PushMessage> localList = CameraDatabase.getDevicesList(context);
        if (localList == null) {
            return cameras.size();
        }
        cameras.clear();

        for (PushMessage dbCamera : localList) {
            CameraDevice camera = toCamera(dbCamera, context);
            if (camera != null) {
                addCamera(camera);
                camera.setAlarmFlags(alarmEnabled, notifyEnabled);
                // When a current camera is set, only the camera with the same name is connected;
                // the others are added and flagged but not started.
                if (currentCamera != null && !currentCamera.getName().equals(camera.getName())) {
                    continue;
                }
                // Only cameras not yet connected are started, staggered by 50 ms each.
                if (camera.productType == 5099 || camera.isConnected()) {
                    continue;
                }
                camera.connect(group * 50);
                group++;
            }
        }
        return cameras.size();
    }

    /**
     * The camera built here is not added to the list and gets no listeners; a missing record gives
     * null through toCamera.
     */
    public CameraDevice loadCamera(String did) {
        PushMessage camera = CameraDatabase.getDeviceByDid(context, did);
        return toCamera(camera, context);
    }

    private CameraDevice loadCurrentCamera(){
        PushMessage camera = CameraDatabase.findLastDevice(context);
        return toCamera(camera, context);
    }

    /**
     * Maps stored fields onto a camera: timestamp becomes row id, content the did, url the
     * password, and reserv2 is read as the admin password. reconnectPending is cleared so image
     * messages are not skipped. A null message or context gives null.
     */
    private static CameraDevice toCamera(PushMessage message, Context context) {
        if (message != null && context != null) {
            CameraDevice camera = CameraDevice.create(context, message.getContent());
            camera.setRowId(message.getTimestamp());
            camera.setName(message.getTitle());
            camera.setDeviceUid(message.getContent());
            camera.setPassword(message.getUrl());
            camera.setPushMapped(message.getBadge());
            camera.setAlias(message.getImageUrl());
            camera.setAdminPassword(queryAdminPassword(context, camera));
            camera.reconnectPending = false;
            return camera;
        }
        return null;
    }

    /**
     * Only the device findLastDevice returns is checked, so the id of any other stored row gives
     * null.
     */
    public CameraDevice getCameraById(long id) {
        CameraDevice camera = loadCurrentCamera();
        return (camera == null || camera.getRowId() != id) ? null : camera;
    }

    /**
     * Counts cameras stored in local database.
     * @return Cameras count, -1 without context.
     */
    public int loadCameras(Context context) {
        // Counts database rows, not list entries. The -1 for a missing context fails the "> 0"
        // tests in getCameras and checkMappingStatus.
        return context == null ? -1 : CameraDatabase.getDeviceCount(context);
    }

    /**
     * The connection starts before the camera is added, so a camera already in the list is still
     * connected although addCamera returns false. Example: secondsWaiting 3 gives reConnect(3000);
     * values above 2147483 overflow the int product.
     */
    public boolean addCameraWithDelay(CameraDevice camera, int secondsWaiting) {
        if (camera == null) {
            return false;
        }
        if (secondsWaiting > 0) {
            camera.reConnect(secondsWaiting * 1000);
        } else {
            camera.connect(0);
        }
        return addCamera(camera);
    }

    /**
     * Every camera not equal to target stops its stream: a camera with a single picture pending
     * stops that picture fetch, any other stops AV.
     */
    public void prepareCamera(DeviceBase target) {
        for (DeviceBase camera : cameras) {
            if (!camera.equals(target)) {
                if (camera.isOnePicPending()) {
                    camera.stopGetOnePicFromRealStream();
                } else {
                    camera.stopAV();
                }
            }
        }
    }

    /**
     * Unlike isValidDidWithPrefix, an empty array gives false and the did is not validated;
     * strings must be uppercase to match.
     */
    public static boolean startsWithAny(String did, String[] strings) {
        if (strings.length == 0) {
            return false;
        }
        for (String str : strings) {
            if (did.toUpperCase().startsWith(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without a network. With withoutAuth every camera is skipped, yet the method
     * still returns true.
     */
    public boolean reconnectAll(boolean resumeRealTime, boolean withoutAuth) {
        // initNetwork also updates DeviceBase's network flag before the check.
        if (!initNetwork(context)) {
            return false;
        }

        DeviceBase camera;
        int group = 0;

        for (int ix = 0; ix < cameras.size(); ix++) {
            camera = cameras.get(ix);
            if (withoutAuth) {
                continue;
            }
            camera.connect(group * 50);
            // A single picture is requested only when resumeRealTime is set, streaming is not
            // disabled and the password is not the literal "123456". group grows with every
            // camera, so the delays run 0, 50, 100 ms.
            if (resumeRealTime && !camera.getCapabilities().isStreamDisabled() && !camera.getPassword().equals("123456")) {
                camera.startGetOnePicFromRealStream();
            }
            group++;
        }

        return true;
    }

    public void prepareQuadView() {
        for (int i = 0; i < cameras.size(); i++) {
            cameras.get(i).stopGetOnePicFromRealStream();
        }
    }

    /**
     * The network flag is refreshed first; the result is whatever initPppp returns, using the
     * no-argument form for a null did.
     */
    public int connect(String did) {
        initNetwork(context);
        return did == null ? DeviceBase.initPppp() : DeviceBase.initPppp(did);
    }

    /**
     * Saving comes first, so the database matches the list before any camera disconnects.
     * Listeners are removed before each disconnect, so this manager stops forwarding that camera's
     * callbacks, and deinitPppp runs only after every camera has disconnected. The cameras stay in
     * the list.
     */
    public void disconnectAll(boolean resumeRealTime) {
        if (resumeRealTime) {
            saveCamerasToDb();
        }
        PPPP_APIs.PPPP_Connect_Break();

        for (DeviceBase camera : cameras) {
            removeListeners(camera);
            camera.disconnect(true);
        }
        DeviceBase.deinitPppp();
    }


    /**
     * Only the first exact did match is removed. Its push mapping is dropped on a background
     * thread, and its database row is deleted by row id narrowed to int. Returning straight after
     * cameras.remove ends the for-each loop before the changed list is iterated again.
     */
    public boolean removeCamera(String did, boolean withoutAuth) {
        for (DeviceBase camera : cameras) {
            if (did != null && did.equals(camera.getDeviceId())) {
                removeGcm(camera);
                removeListeners(camera);
                camera.disconnect(false);
                CameraDatabase.deleteDevice(context, (int)camera.getRowId());
                if (withoutAuth) {
                    camera.cleanUp();
                }
                return cameras.remove(camera);
            }
        }
        return false;
    }

    private void removeListeners(DeviceBase camera) {
        camera.removeStateListener(this);
        camera.removeDataListener(this);
    }

    /**
     * The unregister call and its log run on a new thread; the caller does not wait for the
     * result.
     */
    private void removeGcm(final DeviceBase camera) {
        if (camera == null) {
            return;
        }
        new Thread(() -> {
            boolean success = gcmClient.unregisterMapping(camera);
            Log.d(TAG, "removeDevIdFromGCM, did:" + camera.getDeviceId() + " name:" + camera.getName() + " success?" + success);
        }).start();
    }

    /**
     * Registration runs on a new thread; success arrives only in the log.
     */
    private void registerGcm(final DeviceBase camera) {
        if (camera == null) {
            return;
        }
        new Thread(() -> {
            boolean success = gcmClient.registerOneDid(camera);
            Log.d(TAG, "registerGCM, did:" + camera.getDeviceId() + " name:" + camera.getName() + " success?" + success);
        }).start();
    }

    /**
     * The push client starts here only for the default server type; any other type is configured
     * but not started.
     */
    public void setupGcm(String appId, String server, String serverType, String senderId, boolean debug) {
        gcmClient = PushClient.getInstance().init(appId, gcmHandler, senderId, debug).setServer(server, serverType);
        if (serverType.equals(PushClient.SERVER_DEFAULT)) {
            gcmClient.start();
        }
    }

    /**
     * The handlers use Handler's no-argument constructor, which needs a Looper on the calling
     * thread, so init must run on such a thread. The list is cleared before connect, and connect's
     * result is returned.
     */
    public int init(Handler callback, String did) {
        deviceHandler = new DeviceEventHandler(this);
        gcmHandler = new GcmHandler(this);
        callbackHandler = callback;

        cameras.clear();
        return connect(did);
    }

    /**
     * An empty list returns before recreateTables, so the stored devices are not wiped. Admin
     * passwords are read into the cameras before the tables are recreated, because addDevice below
     * writes each camera's admin password back to reserv2. Each camera then takes the new row id.
     */
    public void saveCamerasToDb() {
        if (cameras.size() == 0) {
            return;
        }

        // An exception after recreateTables stops the loop, leaving only the cameras written so
        // far in the new tables; the exception is logged, not rethrown.
        byte[] snapshot;
        try {
            for (DeviceBase camera : cameras) {
                camera.setAdminPassword(queryAdminPassword(context, camera));
            }
            CameraDatabase.recreateTables(context);
            long rowId;
            for (DeviceBase camera : cameras) {
                snapshot = PushMessage.encodeBitmap(camera.getSnapshot());
                rowId = CameraDatabase.addDevice(context,
                        camera.getName(),
                        camera.getDeviceId(),
                        camera.getPassword(),
                        camera.getAdminPassword(),
                        camera.deviceType,
                        camera.getPushMapped(),
                        snapshot);
                // Rows get fresh ids from addDevice, so later row-id updates such as
                // updateAdminPassword or updateReserved3 must use the id set here.
                camera.setRowId(rowId);
            }
        } catch (Exception ex) {
            Log.e(TAG, "sortCameraModelToDb, Exception=" + ex.toString());
        }
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable(context, null);
    }

    /**
     * When a type array is given, its first element receives the active network type. No active
     * network gives false.
     */
    private boolean isNetworkAvailable(Context context, int[] type) {
        NetworkInfo info = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && type != null) {
            type[0] = info.getType();
        }
        return info != null;
    }

    /**
     * The name is uppercased and compared whole, so entries must be uppercase to match; a null or
     * empty array gives false.
     */
    private static boolean containsUpper(String name, String[] compared) {
        if (compared == null || compared.length == 0) {
            return false;
        }
        for (String str : compared) {
            if (name.toUpperCase().equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as containsUpper: whole-name match against uppercase entries, false for a null or
     * empty array.
     */
    private static boolean containsUpperNamed(String name, String[] compared) {
        if (compared == null || compared.length == 0) {
            return false;
        }
        for (String str : compared) {
            if (name.toUpperCase().equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the boolean resource resId is true and a non-empty admin password is stored
     * for the camera's did.
     */
    public static boolean needsPasswordPrompt(Context context, DeviceBase camera, int resId) {
        String adminPwd = queryAdminPassword(context, camera);
        return context.getResources().getBoolean(resId) &&
                (adminPwd != null && adminPwd.length() > 0);
    }

    /**
     * Saves given administrator pwd with camera.
     *
     * @param context Context.
     * @param pwd Password to store.
     * @param camera Camera to update.
     */
    public static void updateAdminPassword(Context context, String pwd, DeviceBase camera) {
        // Writes by row id, while queryAdminPassword reads by did, so the camera's row id must
        // match its stored row. Any null argument makes it a no-op.
        if (context != null && pwd != null && camera != null) {
            long affected = CameraDatabase.updateReserved2(context, pwd, camera.getRowId());
            Log.i(TAG, "updateAdminPassword, name=" + camera.getName() + " did=" + camera.getDeviceId() + " affected=" + affected);
        }
    }

    /**
     * Queries administrator password from local db.
     *
     * @param context Context.
     * @param camera Camera to query from local db.
     * @return Administrator password for camera.
     */
    public static String queryAdminPassword(Context context, DeviceBase camera) {
        if (context != null && camera != null) {
            // Read by device id, so it finds the stored value even when the camera's row id is out
            // of date.
            String pwd = CameraDatabase.getReserved2(context, camera.getDeviceId());
            Log.i(TAG, "queryAdminPassword, name=" + camera.getName() + " did=" + camera.getDeviceId());
            return pwd;
        }
        return null;
    }

    /**
     * Removes given administrator pwd with camera.
     *
     * @param context Context.
     * @param camera Pending be removed.
     */
    public static void removeAdminPassword(Context context, DeviceBase camera) {
        if (context != null && camera != null) {
            // Stores an empty string instead of deleting it, which makes needsPasswordPrompt
            // return false afterwards.
            long affected = CameraDatabase.updateReserved2(context, "", camera.getRowId());
            Log.i(TAG, "removeAdminPassword, name=" + camera.getName() + " did=" + camera.getDeviceId() + " affected=" + affected);
        }
    }

    /**
     * Restores the FCM fields to their defaults; the camera list is left as it is.
     */
    public void reset() {
        fcmInfoSet = false;
        currentCamera = null;
        channel = 0;
        eventType = -1;
    }

    public void release() {
        reset();
    }

    public boolean isLaunchedByPush() {
        return DeviceBase.fetchEventNotifyApns;
    }

    /**
     * Passing true suspends image processing in DeviceEventHandler; false resumes it.
     */
    public void setLiveViewActive(boolean hidden) {
        suspended = hidden;
    }

    @Override
    public void onError(int resultType, Object camera, int paramInt1, int paramInt2) {
        // Each callback goes to the internal handler first and then to the caller's, each as its
        // own Message.
        sendMessageWithArgs(deviceHandler, resultType, camera, paramInt1, paramInt2);
        sendMessageWithArgs(callbackHandler, resultType, camera, paramInt1, paramInt2);
    }

    /**
     * With included models given, the camera's model must be one of them;
     * otherwise the feature must be enabled, not restricted and the model not excluded.
     */
    public static boolean isFeatureSupported(DeviceBase camera, String[] includedModels, String[] excludedModels) {
        // A null camera gives false. A non-empty include list decides alone: includes {"X1"} with
        // model "x1" gives true whatever the enabled or restricted flags say.
        if (camera == null) {
            return false;
        }
        DeviceModel model = camera.getCapabilities();
        if (includedModels != null && includedModels.length > 0) {
            return containsUpper(model.getModelName(), includedModels);
        }
        return model.isFeatureEnabled() && !model.isFeatureRestricted() && !containsUpperNamed(model.getModelName(), excludedModels);
    }

    @Override
    public void onData(int event, Object object, byte[] data) {
        sendMessage(deviceHandler, event, object, data);
        sendMessage(callbackHandler, event, object, data);
    }

    @Override
    public void onProgress(int event, Object result, int totalSize, int step) {
        sendMessageWithArgs(deviceHandler, event, result, totalSize, step);
        sendMessageWithArgs(callbackHandler, event, result, totalSize, step);
    }

    /**
     * Data travels in a Bundle under the key "data", which DeviceEventHandler reads back; null
     * data sends no bundle, so the handler sees null data.
     */
    private void sendMessage(Handler handler, int event, Object object, byte[] data) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = event;
        msg.obj = object;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }

    private void sendMessageWithArgs(Handler handler, int event, Object object, int param1, int param2) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = event;
        msg.arg1 = param1;
        msg.arg2 = param2;
        msg.obj = object;
        handler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private class DeviceEventHandler extends Handler {
        private WeakReference<DeviceManager> owner;
        /**
         * Overwritten by each message, so it only holds the camera of the message being handled.
         */
        DeviceBase camera = null;

        DeviceEventHandler(DeviceManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner.get() == null) {
                return;
            }
            camera = (DeviceBase) msg.obj;
            byte[] data = null;

            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                // Image work runs on its own thread. It is skipped while suspended, and for a
                // camera without hardware H.264 while reconnectPending is set.
                case 5215:
                    if (camera != null) {
                        if (suspended || (!camera.isHwH264() && camera.reconnectPending)) {
                            break;
                        }
                        final DeviceBase imageCamera = camera;
                        new Thread(() -> imageCamera.processImage(context)).start();
                    }
                    break;
                // The case logged as AUTHORIZE_FAILED disconnects first, then shares the lookup of
                // reserved3, which updateCameraStatus sets to 1 for mapped and 0 for not mapped.
                case 5010:
                    camera.disconnect(false);
                    // falls through to the authorization result handling
                case 5009:
                    int where = CameraDatabase.getReserved3(context, camera.getDeviceId());
                    boolean needAction = false;
                    // Example: stored 0 with a success registers the camera; stored 0 with a
                    // failure does nothing; stored 1 with a failure removes the mapping.
                    if (msg.what == 5009) {
                        needAction = where != 1;
                        Log.i(TAG, camera.getDeviceId() + " AUTHORIZE_SUCCESSFUL needRegmapping=" + needAction);
                        if (needAction) {
                            registerGcm(camera);
                        }
                    } else if (msg.what == 5010) {
                        needAction = where != 0;
                        Log.i(TAG, camera.getDeviceId() + " AUTHORIZE_FAILED needRemoveReg=" + needAction);
                        if (needAction) {
                            removeGcm(camera);
                        }
                    }
                    break;
                // The case logged as DEVINFO_RESP. The pending flag is cleared before sending, so
                // later responses do not send the token again.
                case 6:
                    Log.d(TAG, "DEVINFO_RESP " + camera.getDisplayName() + " need send token to device?" + camera.sendTokenPending);
                    if(camera.sendTokenPending) {
                        camera.sendTokenPending = false;
                        sendGcmToken(context, camera);
                    }
                    break;
                // A non-empty alias is saved to reserved1 by row id; an empty alias leaves the
                // stored value alone.
                case 5217:
                    if (camera != null && camera.getAlias().length() > 0) {
                        CameraDatabase.updateReserved1(context, camera.getAlias(), camera.getRowId());
                    }
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class GcmHandler extends android.os.Handler {
        private WeakReference<DeviceManager> owner;
        private String tag = "GcmHandler";
        private boolean debug = false;
        private String lastToken = "";

        GcmHandler(DeviceManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Stores the mapping state both on the camera and as 1 or 0 in reserved3; an unknown did
         * changes nothing.
         */
        private void updateCameraStatus(String did, boolean isGcmApns) {
            DeviceBase camera = findCameraByDid(did);
            if (camera != null) {
                camera.setArmState(isGcmApns);
                // isGcmApns will be stored at 'reserved3'.
                CameraDatabase.updateReserved3(context, isGcmApns ? 1 : 0, getCameraIdByDid(did));
            }
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            if (owner.get() == null) {
                return;
            }
            String result = (String) msg.obj;
            switch (msg.what) {
                // Per the log this case carries a token; receiving the same token again skips
                // re-registration.
                case 6001:
                    if (!lastToken.equals(result)) {
                        lastToken = result;
                        startGcmRegistration();
                        Log.v(tag, "Get token=" + lastToken);
                    } else {
                        Log.v(tag, "Get token, already saved");
                    }
                    break;
                case 6000:
                    if (!lastToken.equals(result)) {
                        lastToken = result;
                        onNewGcmToken();
                        Log.d(tag, "Get new token, success, token=" + lastToken);
                    } else {
                        Log.v(tag, "Get new token, same old");
                    }
                    break;
                // Per the log this case follows client registration; it then maps every camera.
                case 6002:
                    registerDevices();
                    if (debug) {
                        Log.v(tag, "Reg client, " + result);
                    }
                    break;
                case 6003:
                    if (debug) {
                        Log.v(tag, "Reg mapping, raw=" + result);
                    }
                    handleRegMapping(result);
                    break;
                // Success is judged by the response text; an unparseable did makes findCameraByDid
                // return null, so nothing is stored.
                case 6004:
                    String did = DeviceBase.parseDid(result);
                    boolean mappingOn = result.contains("mapping is OK");
                    // Update 'reserved3' field.
                    updateCameraStatus(did, mappingOn);
                    Log.d(tag, "Reg mapping single , did:" + did + " mapping okay?" + mappingOn + (debug || !mappingOn ? " respond=" + result : ""));
                    break;
                // Inverted mapping: a successful unmapping stores 0, a failed one stores 1.
                case 6006:
                    did = DeviceBase.parseDid(result);
                    boolean unMappingOn = result.contains("unmapping is OK");
                    // Update 'reserved3' field.
                    updateCameraStatus(did, unMappingOn ? false : true);
                    Log.d(tag, "Reg unmapping, did:" + did + " unmapping okay?" + unMappingOn + (debug || !unMappingOn ? " respond=" + result : ""));
                    break;
                case 6007:
                    Log.d(tag, "UnRegToken, " + result);
                    break;
                // The result of checkMappingStatus is only logged here.
                case 6005:
                    boolean success = checkMappingStatus(result);
                    if (debug) {
                        Log.d(tag, "Query mapping, success=" + success + " raw:" + result);
                    }
                    break;
                case 6100:
                    Log.e(tag, "Token not found.");
                    break;
                default:
                    break;
            }
        }

        /**
         * String.split drops trailing empty strings, so a response made only of "<br />"
         * separators gives an empty array and returns early.
         */
        private void handleRegMapping(String result) {
            String[] responds = result.split("<br />");
            if (responds.length == 0) {
                return;
            }
            for (String respond : responds) {
                String did = DeviceBase.parseDid(respond);
                // An empty lastToken never matches, so before any token arrives every entry is
                // stored as not mapped.
                boolean tokenMatch = lastToken.length() > 0 && respond.contains(lastToken);
                boolean mappingOk = respond.contains("mapping is OK");
                boolean mappingOn = tokenMatch && mappingOk;
                updateCameraStatus(did, mappingOn);
                if (did != null) {
                    Log.d(tag, "Reg mapping, did:" + did + " mapping okay?" + mappingOk
                            + " token match=" + tokenMatch
                            + (mappingOk ? "" : "respond" + respond));

                    DeviceBase camera = findCameraByDid(did);
                    // A token mismatch or a mapping not OK registers again, for a listed and
                    // authorized camera only.
                    if ((!tokenMatch || !mappingOk) && camera != null && camera.authorized()) {
                        registerGcm(camera);
                    }
                }
            }
        }

        private boolean isMappedOnServer(String respond, String did) {
            return DeviceBase.containsMapping(respond, did);
        }

        /**
         * When the database holds cameras and the response has no parseable did, the check fails
         * and nothing is changed. Otherwise every listed camera's stored state is updated; mapped
         * but unauthorized cameras are unmapped, and unmapped cameras with pushMapped equal to 1
         * are registered.
         */
        private boolean checkMappingStatus(String result) {
            if (loadCameras(context) > 0 && DeviceBase.parseDid(result) == null) {
                Log.e(tag, "checkMappingStatus, check failure respond=" + result);
                return false;
            }
            for (DeviceBase camera : getCameras()) {
                boolean mappingOn = isMappedOnServer(result, camera.deviceId);
                // Update 'reserved3' field.
                updateCameraStatus(camera.deviceId, mappingOn);
                if (mappingOn) {
                    if (camera.isNotAuth()) {
                        removeGcm(camera);
                    } else {
                        Log.v(tag, "checkMappingStatus, " + camera.deviceId + " mapping on server.");
                    }
                } else if (camera.getPushMapped() == 1) {
                    registerGcm(camera);
                } else {
                    Log.w(tag, "checkMappingStatus, " + camera.deviceId + " not mapping on server(non authorized).");
                }
            }
            return true;
        }
    }

    @Override
    public void onImageLoaded(Bitmap bmp, Object tag) {

    }
}
