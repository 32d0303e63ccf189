/*
 * Packs two byte arrays into a new zeroed 72-byte block: the first at offset 0, two flag bytes at
 * 32 and 33, and the second at offset 36.
 */
package app.device.protocol;

public class BlockBuilder
{
    public static byte[] build(byte[] first, byte firstFlag, byte secondFlag, byte[] second)
    {
        int secondLength;
        int firstLength;
        byte[] block = new byte[72];
        // The 31-byte cap keeps byte 31 zero. For example, a 40-byte input copies only bytes 0 to
        // 30.
        if (first.length > 31) {
            firstLength = 31;
        } else {
            firstLength = first.length;
        }
        System.arraycopy(first, 0, block, 0, firstLength);
        block[32] = firstFlag;
        block[33] = secondFlag;
        if (second.length > 31) {
            secondLength = 31;
        } else {
            secondLength = second.length;
        }
        System.arraycopy(second, 0, block, 36, secondLength);
        return block;
    }
}
