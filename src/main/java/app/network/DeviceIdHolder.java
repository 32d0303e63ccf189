/*
 * Static holder: initAndroidId must run before getAndroidId, which otherwise returns an empty
 * string. A null id from the system is stored as empty too.
 */
package app.network;

import android.content.Context;
import android.provider.Settings;

/** The phone's Android id, sent with every request so that the server knows the signed-in device. */
public class DeviceIdHolder {
    private static String androidId = "";

    public static void initAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidId = (id == null) ? "" : id;
    }

    public static String getAndroidId() {
        return androidId;
    }
}
