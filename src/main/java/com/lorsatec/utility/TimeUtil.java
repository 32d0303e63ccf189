package com.lorsatec.utility;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class TimeUtil {
    /**
     * Whether the user lets this app post notifications.
     */
    public static boolean getNotificationStatus(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
