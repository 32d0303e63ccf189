package com.audio.util;

/**
 * Stand-in for the native playback gain library: scales 16-bit little-endian PCM in place,
 * even samples (left) by scaleLeft and odd ones (right) by scaleRight, clipped to the
 * 16-bit range.
 */
public class AudioGainCtrl {
    public static void PlaybackAmplifyPcmData(byte[] pcm, double scaleLeft, double scaleRight) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            double scale = (i / 2) % 2 == 0 ? scaleLeft : scaleRight;
            int sample = (short)((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
            int scaled = (int)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * scale)));
            pcm[i] = (byte)scaled;
            pcm[i + 1] = (byte)(scaled >> 8);
        }
    }
}
