/*
 * Wraps Android's Base64 with the NO_WRAP flag, so encoded output has no line breaks; the String
 * overload encodes the text's bytes in the platform default charset.
 */
package app.camera;

import android.util.Base64;

/**
 * Base64 (standard alphabet, one line) for stored secrets and encoded DIDs.
 */
public class DeviceInfo {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encode(String text) {
        return encode(text.getBytes());
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] decode(byte[] data, int offset, int length) {
        return Base64.decode(data, offset, length, Base64.NO_WRAP);
    }
}
