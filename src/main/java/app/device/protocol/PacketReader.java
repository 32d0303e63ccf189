/*
 * Decodes the head at the start of the array; load replaces both fields, and the getters return
 * the values from the last load.
 */
package app.device.protocol;

/**
 * The 4-byte head of every stream packet: payload size in bytes 0..2 (little-endian) and the
 * stream type in byte 3, as JswP2PCmd.sendIOCtrl writes it.
 */
public class PacketReader {
    private int payloadSize;
    private int streamType;

    public void load(byte[] data) {
        // The size has three bytes, so it reaches at most 16,777,215.
        this.payloadSize = (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[0] & 0xFF;
        this.streamType = data[3] & 0xFF;
    }

    public int getStreamType() {
        return this.streamType;
    }

    public int getPayloadSize() {
        return this.payloadSize;
    }
}
