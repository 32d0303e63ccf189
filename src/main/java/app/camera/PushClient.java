/*
 * Keeps one shared client that fetches this phone's Firebase token and sends GET commands to a
 * push server to register the phone and map or unmap camera DIDs against that token. Call init and
 * setServer, then start. The token arrives later in a callback, and every request returns null
 * until both token and server are set. Each command blocks its thread on the HTTP call, then hands
 * the reply text to the handler as a Message.
 */
package app.camera;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Push client: takes the FCM token and keeps the push server's token-to-DID mappings, so that the
 * server can push a camera's events to this phone. Server replies reach the handler as
 * Message.obj strings: 6001 token, 6000 changed token, 6002 client registered, 6003 mappings
 * ("<br />" between cameras), 6004 one mapping, 6005 query, 6006 unmapping, 6100 no token.
 * Requests are GET server?cmd=...&appid=...&udid=...&token=...[&did=...].
 */
public class PushClient {
    private static final String TAG = "PushClient";
    /** Server type that start() fetches the token for (R.string.fcm_pst). */
    public static final String SERVER_DEFAULT = "1";
    private static PushClient instance;
    private String appId, udid, server;
    private Handler handler;
    private boolean debug;
    /**
     * Null until the first successful callback in start; request makes no connection while it is
     * null.
     */
    private String token;

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized PushClient getInstance() {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    /** udid identifies this phone to the server. */
    public PushClient init(String appId, Handler handler, String udid, boolean debug) {
        this.appId = appId;
        this.handler = handler;
        this.udid = udid;
        this.debug = debug;
        return this;
    }

    /** The system property push.server.url, when set, stands in for url (tests and tries). */
    public PushClient setServer(String url, String type) {
        server = System.getProperty("push.server.url", url);
        return this;
    }

    /** Fetches the token: 6001, or 6000 when it differs from the one held; 6100 without one. */
    public void start() {
        getInstanceId(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                // Changed only when a token was already held: a first fetch of "t1" posts 6001, a
                // later "t1" to "t2" posts 6000, and "t1" again posts 6001.
                boolean changed = token != null && !token.equals(task.getResult().getToken());
                token = task.getResult().getToken();
                post(changed ? 6000 : 6001, token);
            } else {
                // A failed task keeps the held token and posts 6100 with a null obj, the one code
                // that post lets through without a reply.
                post(6100, null);
            }
        });
    }

    public String getToken() {
        return token;
    }

    public void getInstanceId(OnCompleteListener<InstanceIdResult> listener) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(listener);
    }

    public void checkAndRegister() {
        post(6002, request("reg_client", null));
    }

    public void queryMapping() {
        post(6005, request("query_mapping", null));
    }

    /** Maps every camera, or with all false only those not yet mapped (reserv3 flag not 1). */
    public void updateMappings(List<? extends DeviceBase> cameras, boolean all) {
        StringBuilder replies = new StringBuilder();
        for (DeviceBase camera : cameras) {
            // With all false, a camera whose flag is 1 is skipped; this method never changes the
            // flag itself.
            if (all || camera.getPushMapped() != 1) {
                String reply = request("reg_mapping", camera.getDeviceId());
                if (reply != null) {
                    // The separator goes only between replies, so replies "a", null, "c" give
                    // "a<br />c".
                    replies.append(replies.length() > 0 ? "<br />" : "").append(reply);
                }
            }
        }
        // Nothing is posted when the list is empty, every camera is skipped, or every request
        // fails.
        if (replies.length() > 0) {
            post(6003, replies.toString());
        }
    }

    public boolean registerOneDid(DeviceBase camera) {
        String reply = request("reg_mapping", camera.getDeviceId());
        post(6004, reply);
        // The 6004 message goes out for any non-null reply, even when this returns false.
        return reply != null && reply.contains("mapping is OK");
    }

    public boolean unregisterMapping(DeviceBase camera) {
        String reply = request("unreg_mapping", camera.getDeviceId());
        post(6006, reply);
        return reply != null && reply.contains("unmapping is OK");
    }

    /** The reply body, or null without a token or server, or when the request fails. */
    private String request(String cmd, String did) {
        if (token == null || server == null) {
            return null;
        }
        try {
            // Values are URL-encoded but cmd is not, so cmd must stay one of the plain literals
            // above. For example, DID "AB 1" ends the query with "&did=AB+1".
            String query = "?cmd=" + cmd + "&appid=" + encode(appId) + "&udid=" + encode(udid)
                    + "&token=" + encode(token) + (did == null ? "" : "&did=" + encode(did));
            HttpURLConnection connection = (HttpURLConnection) new URL(server + query).openConnection();
            // Connecting and each read wait up to 10 seconds; a timeout throws into the catch
            // below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws on an HTTP error status, so only a success yields a body. The
            // stream is closed and the connection disconnected even on failure.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // The body is decoded once it is complete, so a multi-byte character split across two
            // reads stays intact.
            String reply = body.toString("UTF-8");
            log(cmd + " " + reply);
            return reply;
        } catch (Exception e) {
            log(cmd + " failed: " + e);
            return null;
        }
    }

    private static String encode(String value) throws Exception {
        // A null value becomes an empty parameter instead of throwing.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private void log(String line) {
        if (debug) {
            Log.d(TAG, line);
        }
    }

    /** Replies that did not come (null) are not posted. */
    private void post(int what, String result) {
        // Messages run on the handler's thread; without a handler nothing is posted.
        if (handler != null && (result != null || what == 6100)) {
            handler.obtainMessage(what, result).sendToTarget();
        }
    }
}
