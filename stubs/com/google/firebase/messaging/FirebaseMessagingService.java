package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's receiving service (Google services, not on Maven
 * Central): the transport hands each push it receives to onMessageReceived; here nothing arrives
 * unless a caller hands a message in.
 */
public abstract class FirebaseMessagingService extends Service {
    /**
     * Abstract here, while the real method has an empty default.
     */
    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
