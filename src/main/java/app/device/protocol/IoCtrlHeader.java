/*
 * Decodes an IOCTRL head at a given offset into reusable fields; each parse replaces all three
 * values.
 */
package app.device.protocol;

/**
 * 16-byte IOCTRL head: type at 0..1, data length at 2..3 (both little-endian) and the XOR key of
 * the data at 4, as JswP2PCmd.sendIOCtrl writes it.
 */
public class IoCtrlHeader {
    private int ioCtrlType;
    private int dataLength;
    private byte key;

    public void parse(byte[] data, int offset) {
        // readShort sign-extends, so the 0xFFFF mask restores the range 0..65535; bytes 00 80 give
        // 32768 rather than -32768.
        this.ioCtrlType = ByteUtil.readShort(data, offset) & 0xFFFF;
        this.dataLength = ByteUtil.readShort(data, offset + 2) & 0xFFFF;
        this.key = data[offset + 4];
    }

    public int getIoCtrlType() {
        return this.ioCtrlType;
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public byte getKey() {
        return this.key;
    }
}
