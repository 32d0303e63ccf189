package com.syrevio.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native AES library (libAESCodec) of the P2P SDK: AES in ECB mode without
 * padding through javax.crypto, on whole 16-byte blocks.
 */
public class AESCodec {
    public static int AES_Init() {
        return 0;
    }

    public static int AES_Deinit() {
        return 0;
    }

    /**
     * Encrypts inLen bytes of in with the first keyLen bytes of key, zero-padded to bits/8, into
     * out. Returns the number of bytes written, or -1 when the sizes do not fit.
     */
    public static int AES_Encrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.ENCRYPT_MODE, bits, in, inLen, key, keyLen, out);
    }

    public static int AES_Decrypt(int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.DECRYPT_MODE, bits, in, inLen, key, keyLen, out);
    }

    private static int run(int mode, int bits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out) {
        int keyBytes = bits / 8;
        if (inLen <= 0 || inLen % 16 != 0 || inLen > in.length || out.length < inLen) {
            return -1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(Arrays.copyOf(key, Math.min(keyLen, key.length)), keyBytes), "AES"));
            return cipher.doFinal(in, 0, inLen, out, 0);
        } catch (Exception e) {
            return -1;
        }
    }
}
