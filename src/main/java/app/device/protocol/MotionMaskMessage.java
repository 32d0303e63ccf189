/*
 * Reads one little-endian int from bytes 4..7 after the offset and keeps it until the next parse.
 */
package app.device.protocol;

public class MotionMaskMessage
{
    int value = 0;

    private void reset()
    {
        this.value = 0;
    }

    /**
     * Fewer than 8 bytes, or null, give 0. Example: bytes 4..7 of 01 02 00 00 give 513.
     */
    public void parse(byte[] data, int offset) {
        if (data == null || data.length < 8) {
            this.reset();
            return;
        }
        // little-endian int after four leading bytes
        this.value = data[offset + 4 + 3] & 255;
        this.value = this.value << 8 | data[offset + 4 + 2] & 255;
        this.value = this.value << 8 | data[offset + 4 + 1] & 255;
        this.value = this.value << 8 | data[offset + 4] & 255;
    }

    public int getValue() {
        return this.value;
    }
}
