package com.syrevio.util;

/**
 * Stand-in for the native H.264 software decoder (libH264Codec). It holds no decoder: InitCodec
 * reports failure (-1), which SynchronizedH264Decoder answers with -1 before decoding, and
 * H264Decode returns -1 with no picture. Playback decodes through MediaCodec (VideoDecoder).
 */
public class H264Codec {
    public static int InitCodec(byte videoType) {
        return -1;
    }

    public static int UninitCodec() {
        return 0;
    }

    public static int H264Decode(byte[] in, byte[] out, int outOffset, int[] info) {
        return -1;
    }
}
