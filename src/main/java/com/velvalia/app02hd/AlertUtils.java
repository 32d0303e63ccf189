/*
 * Static helpers for an alert dialog with a warning icon and one button, and for a short toast;
 * the button's listener is empty, so a tap only closes the dialog.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class AlertUtils {
    public static void showAlert(Context context, CharSequence title, CharSequence msg, CharSequence btnText) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton(btnText, (dialog, which) -> {
        }).show();
    }

    public static void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
