/*
 * Times out a wizard wait: ticks do nothing, and on finish it hides the wizard's progress and
 * shows the setup-failed dialog unless the device session exists and reports connected.
 */
package com.velvalia.wizard;

import android.os.CountDownTimer;

class WizardCountdownTimer extends CountDownTimer {
    final FragmentActivityWizard wizard;

    WizardCountdownTimer(FragmentActivityWizard wizard, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.wizard = wizard;
    }

    @Override
    public void onFinish() {
        wizard.hideProgress();
        if (wizard.deviceSession == null || wizard.deviceSession.isConnected() != true) {
            wizard.showSetupFailedDialog();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
