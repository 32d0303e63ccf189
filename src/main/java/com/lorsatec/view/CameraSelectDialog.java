/*
 * Calls show() at the end of its constructor, after PopupDialog has set the content and
 * background, so building one displays it.
 */
package com.lorsatec.view;

import android.content.Context;
import android.view.View;

/**
 * The camera picker popup. It shows as soon as it is built; its caller only dismisses it.
 */
public class CameraSelectDialog extends PopupDialog {

    public CameraSelectDialog(Context context, View content) {
        super(context, content);
        show();
    }
}
