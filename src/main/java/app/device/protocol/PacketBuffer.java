/*
 * Models a 964-byte packet as a 4-byte header and a 960-byte payload. parse splits an incoming
 * packet into those two parts, setHeader and setPayload fill them for sending, and toBytes joins
 * them again. Header bytes 1–3 are read back as type, mode and status, and byte 0 is carried
 * through unchanged.
 */
package app.device.protocol;

import java.util.Arrays;

public class PacketBuffer {
    private byte[] header = new byte[4];
    private byte[] payload = new byte[960];

    public static byte[] newEmptyPacket() {
        byte[] data = new byte[964];
        Arrays.fill(data, (byte)0);
        return data;
    }

    private void clearPayload() {
        this.payload = null;
    }

    public void parse(byte[] value) {
        // A null or short packet sets payload to null; getPayload then returns null until a later
        // full parse allocates a new buffer.
        if (value == null || value.length < 964) {
            clearPayload();
            return;
        }
        System.arraycopy(value, 0, this.header, 0, this.header.length);
        if (this.payload == null) this.payload = new byte[960];
        System.arraycopy(value, 4, this.payload, 0, this.payload.length);
    }

    public void setPayload(byte[] payload) {
        // Copies at most 960 bytes; a shorter payload overwrites only its own length and leaves
        // the rest of the old payload in place.
        System.arraycopy(payload, 0, this.payload, 0, payload.length > this.payload.length ? this.payload.length : payload.length);
    }

    public byte getTypeByte() {
        return this.header[1];
    }

    public byte getModeByte() {
        return this.header[2];
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte getStatusByte() {
        return this.header[3];
    }

    public PacketBuffer() {
    }

    public PacketBuffer(byte[] packet) {
        parse(packet);
    }

    public byte[] toBytes() {
        byte[] packet = new byte[964];
        Arrays.fill(packet, (byte)0);
        packet[1] = this.header[1];
        packet[2] = this.header[2];
        packet[3] = this.header[3];
        // Copying the full header puts byte 0 in place along with the type, mode and status bytes.
        System.arraycopy(this.header, 0, packet, 0, this.header.length);
        System.arraycopy(this.payload, 0, packet, 4, this.payload.length);
        return packet;
    }

    /**
     * The arguments go to header bytes 1, 2 and 3 in that order; byte 0 is left as it was.
     */
    public void setHeader(byte b0, byte b1, byte b2) {
        this.header[1] = b0;
        this.header[2] = b1;
        this.header[3] = b2;
    }
}
