/*
 * Holds one slot record in public fields; parse reads them from a reply and buildAddFrame writes
 * them back. Both use the same offsets from byte 4: id at 4..7, one byte each for enabled, type,
 * armed, node id, misc and position at 8..13, and the name at 14..31. parse leaves index
 * untouched, since only the request carries it, at byte 1.
 */
package app.device.protocol;

import java.nio.charset.StandardCharsets;

/**
 * One RF sensor or PTZ preset slot of the camera's 28-byte record (see SensorRecordParser): a
 * 4-byte id, enabled, type, armed, node id, misc, position and an 18-byte name. Replies to pairing
 * (177) and adding (179) carry the same record after a 4-byte head whose byte 0 is the result;
 * the add request (178) is built the same way.
 */
public class PtzPoint {
    /**
     * Slot number; only buildAddFrame uses it, writing it at byte 1.
     */
    public int index;
    public byte[] idBytes = new byte[4];
    public byte enabled;
    public byte type;
    public byte armed;
    public byte nodeId;
    public byte misc;
    public byte position;
    /**
     * Must not be null, because buildAddFrame calls getBytes on it.
     */
    public String name = "";

    public PtzPoint() {
    }

    public PtzPoint(int index, byte[] idBytes, byte enabled, byte type, byte armed, byte nodeId, byte misc, byte position, String name) {
        this.index = index;
        // The parser reuses its id array for every record, so each point keeps a copy.
        this.idBytes = idBytes.clone();
        this.enabled = enabled;
        this.type = type;
        this.armed = armed;
        this.nodeId = nodeId;
        this.misc = misc;
        this.position = position;
        this.name = name;
    }

    /**
     * A used slot, or for a PTZ preset a saved position.
     */
    public boolean isEnabled() {
        // Any value other than 1 counts as disabled.
        return this.enabled == 1;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = (byte)(enabled ? 1 : 0);
    }

    /**
     * An empty slot has an all-zero id.
     */
    public boolean isValid() {
        // One nonzero byte anywhere is enough; 00 00 00 01 is valid.
        for (byte b : this.idBytes) {
            if (b != 0) return true;
        }
        return false;
    }

    /**
     * Detectors (door, PIR, smoke, water leak) can turn the camera to a stored position.
     */
    public boolean isPanCapable() {
        return this.type == 0x10 || this.type == 0x11 || this.type == 0x37 || this.type == 0x38;
    }

    /**
     * Reads a reply of at least 14 bytes; the name only when the whole record (32 bytes) is there.
     * Returns the result byte.
     */
    public byte parse(byte[] data) {
        // Copies into the existing idBytes array rather than replacing it.
        System.arraycopy(data, 4, this.idBytes, 0, 4);
        this.enabled = data[8];
        this.type = data[9];
        this.armed = data[10];
        this.nodeId = data[11];
        this.misc = data[12];
        this.position = data[13];
        // With 14 to 31 bytes, the previous name is kept.
        if (data.length >= 32) {
            this.name = ByteUtil.bytesToString(data, 14, 18);
        }
        return data[0];
    }

    /**
     * 32 bytes: 1 (add) or 0 (remove) at 0, the slot index at 1, then the record from 4.
     */
    public byte[] buildAddFrame(boolean add) {
        // Bytes 2..3 stay zero, and a name shorter than 18 bytes is followed by zero bytes, where
        // bytesToString stops.
        byte[] frame = new byte[32];
        frame[0] = (byte)(add ? 1 : 0);
        frame[1] = (byte)this.index;
        System.arraycopy(this.idBytes, 0, frame, 4, 4);
        frame[8] = this.enabled;
        frame[9] = this.type;
        frame[10] = this.armed;
        frame[11] = this.nodeId;
        frame[12] = this.misc;
        frame[13] = this.position;
        byte[] text = this.name.getBytes(StandardCharsets.UTF_8);
        // Names longer than 18 UTF-8 bytes are cut at byte 18, which can split a multi-byte
        // character; an 18-byte name fills the field with no zero after it.
        System.arraycopy(text, 0, frame, 14, Math.min(text.length, 18));
        return frame;
    }
}
