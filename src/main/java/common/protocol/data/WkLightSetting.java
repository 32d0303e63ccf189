/*
 * Gives the FrameSettings fields light-setting names. Every getter returns the inherited field
 * unchanged, and nextMode delegates to nextType. Parsing, encoding and the mode cycle therefore
 * all live in FrameSettings, so changing them there changes this light setting too.
 */
package common.protocol.data;

import app.device.protocol.FrameSettings;

/**
 * WK light setting (IOCTRL 539). It is the block LightSettingDialog edits as FrameSettings, whose
 * fields stand for: type = mode, resolution = dimmer, hue:contrast:sharpness = hour:minute:second,
 * frame rate = colour, bitrate = lux, gop = sensitivity.
 */
public class WkLightSetting extends FrameSettings {
    public int getMode() {
        return getType();
    }

    public void nextMode() {
        nextType();
    }

    public int getDimmer() {
        return getResolution();
    }

    public void setDimmer(int dimmer) {
        setResolution(dimmer);
    }

    public int getHour() {
        return getHue();
    }

    public int getMinute() {
        return getContrast();
    }

    public int getSecond() {
        return getSharpness();
    }

    public int getColor() {
        return getFrameRate();
    }

    public int getLux() {
        return getBitrate();
    }

    public int getSensitivity() {
        return getGop();
    }
}
