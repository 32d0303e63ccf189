/*
 * Checks AESCodec's block calls with a 16-byte key at 128 bits: one 16-byte message is sealed,
 * opened and compared, and a length that is not a whole block is refused.
 */
package com.syrevio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AESCodecTest {

    @Test
    public void blockRoundTripsAndOddSizesFail() {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] plain = "sixteen byte msg".getBytes();
        byte[] sealed = new byte[32];
        // Both calls return the number of bytes written, 16 for one block.
        assertEquals(16, AESCodec.AES_Encrypt(128, plain, 16, key, 16, sealed));
        byte[] opened = new byte[32];
        assertEquals(16, AESCodec.AES_Decrypt(128, sealed, 16, key, 16, opened));
        assertArrayEquals(plain, java.util.Arrays.copyOf(opened, 16));
        // A length of 10 returns -1 instead of a count.
        assertEquals(-1, AESCodec.AES_Encrypt(128, plain, 10, key, 16, sealed));
    }
}
