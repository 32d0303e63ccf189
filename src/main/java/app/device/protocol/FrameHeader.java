/*
 * Decodes a frame head found at an offset inside a larger buffer. parse overwrites all four
 * fields, so one instance can be reused for each frame, and the getters return the values from the
 * last parse. Bytes 0..1 and 12..15 are not read.
 */
package app.device.protocol;

/**
 * 16-byte audio/video frame head: codec at 0..1, the channel sent at 2, flags at 3 (bit 0: the
 * camera records to its SD card), the XOR key of the data at 4
 * (where the IOCTRL head keeps it too), the frame length at 8..11 (little-endian, frames exceed
 * 64 KB) and a timestamp at 12..15.
 */
public class FrameHeader {
    private int dataLength;
    private byte key;
    private int channel, flags;

    public void parse(byte[] data, int offset) {
        // Masked to 0..255 so that values above 127 stay positive.
        this.channel = data[offset + 2] & 0xff;
        this.flags = data[offset + 3] & 0xff;
        this.key = data[offset + 4];
        this.dataLength = ByteUtil.readInt(data, offset + 8);
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public byte getKey() {
        return this.key;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getFlags() {
        return this.flags;
    }
}
