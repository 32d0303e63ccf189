/*
 * Creates and shows AlertDialogs with a given theme and an optional content layout. The three
 * convenience methods only choose a theme and a cancelable flag, and all of them end in the
 * four-argument showDialog. On SDK M and below, the fullscreen and large variants fall back to
 * older themes.
 */
package app.diagnostics;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.WindowManager;

public class DialogHelper {
    public static AlertDialog showDialog(Context context, int layoutID) {
        int theme = AlertDialog.THEME_HOLO_LIGHT;
        // cancelable is never passed to setCancelable; here it only decides whether the window
        // background becomes transparent.
        return DialogHelper.showDialog(context, layoutID, theme, true);
    }
    public static AlertDialog showFullscreenDialog(Context context, int layoutID) {
        int theme;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            theme = android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
        } else {
            theme = android.R.style.Theme_NoTitleBar_Fullscreen;
        }
        return DialogHelper.showDialog(context, layoutID, theme, false);
    }
    public static AlertDialog showLargeDialog(Context context, int layoutID) {
        int style;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            style = android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar;
        }else {
            style = android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge;
        }
        return DialogHelper.showDialog(context, layoutID, style, false);
    }
    public static AlertDialog showDialog(Context context, int layoutID, int themeId, boolean cancelable) {

        AlertDialog mAlertDialog = null;

        try {
            mAlertDialog = new AlertDialog.Builder(context, themeId).create();
            // show() must come before setContentView, because AlertDialog installs its own content
            // when first shown and would replace the layout. A layoutID of zero or less keeps the
            // default content. A BadTokenException is printed, and the created dialog is still
            // returned even though it may never appear.
            mAlertDialog.show();
            if (layoutID > 0) {
                mAlertDialog.setContentView(layoutID);
            }

            // transparent window background
            if (cancelable && mAlertDialog.getWindow() != null) {
                mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            }
        } catch (WindowManager.BadTokenException badTokenException) {
            badTokenException.printStackTrace();
        }

        return mAlertDialog;
    }
}
