/*
 * Each getter returns a new stateless wrapper around android.util.Base64 that uses the NO_WRAP
 * flag.
 */
package com.lorsatec.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 with '=' padding and no line breaks, in the shape of java.util.Base64 (which
 * needs API 26).
 */
public class Base64Codec {
    public static Encoder getEncoder() {
        return new Encoder();
    }

    public static Decoder getDecoder() {
        return new Decoder();
    }

    public static class Encoder {
        public byte[] encode(byte[] data) {
            return Base64.encode(data, Base64.NO_WRAP);
        }
    }

    public static class Decoder {
        public byte[] decode(String text) {
            // The text is turned into UTF-8 bytes first; Base64 text is ASCII, so the bytes match
            // the characters. Malformed input throws IllegalArgumentException.
            return Base64.decode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
    }
}
