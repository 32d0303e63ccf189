/*
 * Returns the display density scale factor from the context's resources, 1.0 at the 160 dpi
 * baseline, for converting dp values to pixels.
 */
package com.lorsatec.utility;

import android.content.Context;

public class PlaybackListener {

    public static float getDensity(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return density;
    }
}
