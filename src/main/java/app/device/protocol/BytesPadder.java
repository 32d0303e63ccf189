/*
 * Copies data into the start of a new zero-filled 256-byte buffer; input longer than 256 bytes
 * makes arraycopy throw.
 */
package app.device.protocol;

import java.util.Arrays;

public class BytesPadder
{
    public static byte[] pad(byte[] data)
    {
        byte[] padded = new byte[256];
        Arrays.fill(padded, (byte)0);
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }
}
