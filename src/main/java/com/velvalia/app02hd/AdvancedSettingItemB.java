/*
 * A CountdownWaitDialog that only forwards context, message and wait time, and does nothing when
 * the wait ends.
 */
package com.velvalia.app02hd;

import android.content.Context;

class AdvancedSettingItemB extends CountdownWaitDialog {

    AdvancedSettingItemB(ActivitySettingAdvanced.SettingAction advancedSettingItemA, Context context, int message, int waitTime) {
        super(context, message, waitTime);
    }

    @Override
    public void onWaitEnd() {
    }
}
