/*
 * Keeps the first byte, read as 0 to 255, of a buffer of at least eight bytes; null or shorter
 * input leaves the value unchanged.
 */
package app.device.protocol;

public class ByteValue
{
    int value = 0;

    public void parse(byte[] data) {
        if (data != null && data.length >= 8) {
            this.value = data[0] & 255;
        }
    }

    public int getValue() {
        return this.value;
    }
}
