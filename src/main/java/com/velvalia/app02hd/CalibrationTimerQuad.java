/*
 * Same countdown as CalibrationTimer but for ActivityLiveViewQuad: each tick raises tickCount and
 * shows it as the dialog's progress, and finishing dismisses the dialog.
 */
package com.velvalia.app02hd;

import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.util.Log;

class CalibrationTimerQuad extends CountDownTimer {
    final ActivityLiveViewQuad owner;
    final ProgressDialog progressDialog;
    int tickCount = 1;

    CalibrationTimerQuad(ActivityLiveViewQuad owner, long millisInFuture, long countDownInterval, ProgressDialog progressDialog) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
        public void onFinish() {
            progressDialog.dismiss();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        // tickCount starts at 1, so the first tick shows 2; the debug log uses owner.logTag and
        // prints 10000 minus the remaining milliseconds.
        tickCount += 1;
        if (owner.debug)
            Log.v(owner.logTag, "Calibration countdown "
                    + (10000 - (int) millisUntilFinished) + " " + tickCount);
            progressDialog.setProgress(tickCount);
        }
}
