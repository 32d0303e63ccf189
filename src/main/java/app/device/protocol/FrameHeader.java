package app.device.protocol;

/**
 * 16-byte audio/video frame head: codec at 0..1, flags at 2..3, the XOR key of the data at 4
 * (where the IOCTRL head keeps it too), the frame length at 8..11 (little-endian, frames exceed
 * 64 KB) and a timestamp at 12..15.
 */
public class FrameHeader {
    private int dataLength;
    private byte key;

    public void parse(byte[] data, int offset) {
        this.key = data[offset + 4];
        this.dataLength = ByteUtil.readInt(data, offset + 8);
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public byte getKey() {
        return this.key;
    }
}
