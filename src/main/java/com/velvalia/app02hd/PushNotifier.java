/*
 * Builds one notification per push, each with its own id. A tap relaunches ActivityMain with the
 * camera info and device name as extras. The launch flags reuse an existing ActivityMain and clear
 * any screens above it, rather than starting another.
 */
package com.velvalia.app02hd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.atomslabs.camsees.gcm.R;

/**
 * The app's own push notification poster. A tap opens
 * ActivityMain with the camera's "did:ch:flag" info, which it hands to DeviceManager.parseFcmInfo
 * to open that camera's live view.
 */
public class PushNotifier
{
    /**
     * Counts up from 1 for the life of the process. It serves as both the notification id and the
     * PendingIntent request code.
     */
    private static int nextId = 1;

    public static void post(Context context, String deviceName, String info, String title)
    {
        int id = nextId++;
        Intent intent = new Intent(context, ActivityMain.class)
                .putExtra(context.getString(R.string.extra_fcm_did), info)
                .putExtra(context.getString(R.string.extra_fcm_model_name), deviceName)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each call passes a fresh request code, so intents that differ only in extras still get
        // separate PendingIntents. With one shared code, FLAG_UPDATE_CURRENT would overwrite an
        // earlier notification's extras with the latest camera.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.event_notification_channel_id))
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(title)
                .setContentText(deviceName)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
