/*
 * Reads the display's height in pixels from the context's resources.
 */
package com.lorsatec.utility;

import android.content.Context;

public class ScreenUtils {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
