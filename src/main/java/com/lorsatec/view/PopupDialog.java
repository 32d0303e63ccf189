/*
 * Configures the whole dialog in its constructor, so a subclass can show it right after super.
 */
package com.lorsatec.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * A title-less dialog that shows the given content view over a transparent window background.
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Context context, View content) {
        super(context);
        // This must come before setContentView, because adding content fixes the window's
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        if (getWindow() != null) {
            // Colour 0 is fully transparent, so only the content view is visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }
}
