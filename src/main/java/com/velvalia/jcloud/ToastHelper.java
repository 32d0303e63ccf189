/*
 * Shows short toasts and, where the platform still gives the toast a view, restyles its text as
 * black on white with padding from a dimension resource.
 */
package com.velvalia.jcloud;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;

public class ToastHelper {

    public static void showToast(Context context, String msg)
    {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        if (toast.getView() != null) { // text toasts have no view from targetSdk 30
            styleToast(context, toast);
        }
        toast.show();
    }

    /**
     * Expects a toast with a non-null view, which showToast checks, and returns that same toast.
     */
    private static Toast styleToast(Context context, Toast toast) {
        TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
        Resources resources = context.getResources();
        // getDimension gives pixels as a float; the cast drops the fraction, e.g. 12.6 becomes 12.
        int padding = (int) resources.getDimension(R.dimen.message_tool_toast_padding);

        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        toast.getView().setBackgroundColor(Color.WHITE);

        return toast;
    }

}
