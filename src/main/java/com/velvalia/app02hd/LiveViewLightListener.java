/*
 * Applies light settings saved in LightSettingDialog to ActivityLiveView: the settings are
 * serialized into its wkLightSetting and into m_HDLiveView, and getResolution drives the seek arc
 * and the wave display.
 */
package com.velvalia.app02hd;

import android.util.Log;

import com.lorsatec.view.LightSettingDialog;

import app.device.protocol.FrameSettings;

class LiveViewLightListener implements LightSettingDialog.SettingSaveListener {
    final ActivityLiveView liveView;

    LiveViewLightListener(ActivityLiveView livePlayback) {
        this.liveView = livePlayback;
    }


    @Override
    public void onSettingSaved(FrameSettings settings) {
        liveView.wkLightSetting.parse(settings.toBytes());
        Log.d(ActivityLiveView.TAG, "Set WK light, mode=" + settings.getType()
                + " time=" + settings.getHue() + ":"
                + settings.getContrast() + ":"
                + settings.getSharpness() + " color=" + settings.getFrameRate() + " lux="
                + settings.getBitrate() + " sensitivity="+ settings.getGop() + " dimmer="+settings.getResolution());

        liveView.m_HDLiveView.setWkLightSetting(settings.toBytes());
        // Maps the resolution value in steps of ten onto the arc, e.g. 50 gives 4 and 10 gives 0.
        liveView.seekArc.setProgress(settings.getResolution() / 10 - 1);
        liveView.updateWaveProgress(settings.getType(), settings.getResolution());
    }
}
