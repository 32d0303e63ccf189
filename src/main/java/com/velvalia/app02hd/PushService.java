/*
 * Handles each Firebase data message in one pass. The raw map is appended to the push log first,
 * then the type field picks one of three paths. The call and answered paths only set static marks
 * on ActivityNotificationDialog, and the call path also starts that screen; every other type goes
 * to PushNotifier.
 */
package com.velvalia.app02hd;

import android.content.Intent;
import android.util.Log;

import com.atomslabs.camsees.gcm.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import app.camera.DeviceManager;
import app.diagnostics.DeviceLogger;

/**
 * Receives the camera pushes: a doorbell call ("type" call) opens the full-screen call screen, a
 * call answered on another phone ("type" answered) ends it, and any other event becomes a
 * notification when event notifications are on. The data carries the camera's "did", channel
 * "ch", "name" and the event text "alert". Each message is appended to the push log (gcm.log) that
 * Common Settings shows.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        log(data);
        String did = data.get("did"), channel = data.get("ch"), name = data.get("name"), type = data.get("type");
        // The message is already logged but is otherwise dropped, because every path below keys on
        // the camera id.
        if (did == null) {
            return;
        }
        if ("answered".equals(type)) {
            ActivityNotificationDialog.markAnsweredElsewhere(did);
        } else if ("call".equals(type)) {
            // Marked before the launch, as the call screen's onStart expects.
            ActivityNotificationDialog.markIncomingCall();
            // A start from a service context needs the new-task flag. The channel travels as the
            // raw string from the data map.
            startActivity(new Intent(this, ActivityNotificationDialog.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(getString(R.string.extra_fcm_did), did)
                    .putExtra(getString(R.string.extra_fcm_model_name), name)
                    .putExtra(getString(R.string.extra_fcm_cam_index), channel));
        } else if (MainApplication.getInstance().isGcmNotificationEnabled()) {
            // Title example: name Front and alert Motion give "Front - Motion". Without an alert
            // the app name becomes the title, and the name still shows as the text.
            String alert = data.get("alert");
            PushNotifier.post(this, name, DeviceManager.formatFcmInfo(did, channel, true),
                    alert == null ? getString(R.string.app_name) : name + " - " + alert);
        }
    }

    private void log(Map<String, String> data) {
        String path = DeviceLogger.getInstance().setLogDir(getFilesDir().getPath()).getLogFilePath();
        // The file is opened in append mode and closed after each message, so the log grows by one
        // line per push: the date, then the map's toString. A write failure is only warned about
        // and does not stop the message handling.
        try (FileWriter out = new FileWriter(path, true)) {
            out.write(new Date() + " " + data + "\n");
        } catch (IOException e) {
            Log.w("PushService", "push not logged: " + e.getMessage());
        }
    }
}
