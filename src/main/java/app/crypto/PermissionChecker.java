/*
 * Returns true only when ContextCompat reports the permission as PERMISSION_GRANTED for the given
 * context; any other result gives false.
 */
package app.crypto;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {
    public static boolean isPermissionGranted(Context context, String permission) {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        return granted;
    }
}
