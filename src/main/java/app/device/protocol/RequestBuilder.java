/*
 * Builds a 512-byte request: two leading bytes, then three strings in 128-byte slots at offsets 2,
 * 130 and 258. Bytes from 386 onward stay zero.
 */
package app.device.protocol;

import java.util.Arrays;

public class RequestBuilder {
    public static byte[] build(int firstByte, int secondByte, String first, String second, String third) {
        byte[] buffer = new byte[512];
        Arrays.fill(buffer, (byte) 0);
        buffer[0] = (byte) firstByte;
        buffer[1] = (byte) secondByte;
        // The cap counts characters, while the copy takes that many bytes of the platform-default
        // encoding.
        int firstLength = first.length() > 128 ? 128 : first.length();
        System.arraycopy(first.getBytes(), 0, buffer, 2, firstLength);
        int secondLength = second.length() > 128 ? 128 : second.length();
        System.arraycopy(second.getBytes(), 0, buffer, 130, secondLength);
        int thirdLength = third.length();
        if (thirdLength > 128) {
            thirdLength = 128;
        }
        System.arraycopy(third.getBytes(), 0, buffer, 258, thirdLength);
        return buffer;
    }
}
