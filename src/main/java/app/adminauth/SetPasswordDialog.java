/*
 * Two stateless helpers for the password screens. The first shows a dialog that cannot be
 * dismissed by Back. Its OK button starts ActivityModifyPassword for a result, passing the
 * camera's list index, the password type and a flag that marks a change away from a default
 * password. The second switches an EditText between masked and plain text and dims its toggle icon
 * to match.
 */
package app.adminauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.ActivityModifyPassword;

import app.camera.DeviceBase;
import app.camera.DeviceManager;

/**
 * Password helpers shared by the settings screens: the warning that a camera still uses a default
 * password, which leads to ActivityModifyPassword, and the show/hide toggle of a password field.
 */
public class SetPasswordDialog
{
    /**
     * passwordType 1001 is the admin password, 1002 the device (view) password. OK opens
     * ActivityModifyPassword for request 7 with the old password filled in; its result goes to the
     * activity's onActivityResult. enhanceRule is kept for callers; ActivityModifyPassword checks
     * the strength itself.
     */
    public static void showDefaultPasswordWarning(Activity activity, DeviceBase device, int passwordType, boolean enhanceRule)
    {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.tips)
                .setMessage(passwordType == 1001 ? R.string.tips_default_admin_password : R.string.tips_default_password)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    Intent intent = new Intent(activity, ActivityModifyPassword.class);
                    // The extra named deviceId carries the camera's position from
                    // DeviceManager.indexOfCamera, not its DID string.
                    intent.putExtra("deviceId", DeviceManager.indexOfCamera(device));
                    intent.putExtra("passwordType", passwordType);
                    intent.putExtra("changeDefaultPassword", true);
                    activity.startActivityForResult(intent, 7);
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    public static void togglePasswordVisibility(Context context, boolean visible, EditText editText, ImageView toggle)
    {
        // visible true uses HideReturnsTransformationMethod, which shows the characters; false
        // masks them with PasswordTransformationMethod.
        editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Puts the cursor back after the last character once the text is redrawn with the new
        // transformation.
        editText.setSelection(editText.getText().length());
        // Full opacity marks the shown state, and 0.4 dims the icon while the text is masked.
        toggle.setAlpha(visible ? 1f : 0.4f);
    }
}
