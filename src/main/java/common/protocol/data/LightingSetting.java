/*
 * Mutable holder: parse fills it from a reply, setBrightness and nextMode change it, and toBytes
 * builds the block to send back.
 */
package common.protocol.data;

/**
 * Built-in light setting (IOCTRL 211) as an 8-byte block: mode at 0, brightness (0..100) at 1.
 * Modes: 0 off, 1 on at the brightness, 2 auto, 3 dusk to dawn.
 */
public class LightingSetting {
    private int mode;
    private int brightness;

    /**
     * Null or short data zeros both fields.
     */
    public void parse(byte[] data) {
        // Data under 8 bytes zeros both fields, even when bytes 0 and 1 are present.
        boolean ok = data != null && data.length >= 8;
        this.mode = ok ? data[0] & 0xFF : 0;
        this.brightness = ok ? data[1] & 0xFF : 0;
    }

    public int getMode() {
        return this.mode;
    }

    public int getBrightness() {
        return this.brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * Cycles on, auto, dusk to dawn and back to on; off moves to on.
     */
    public void nextMode() {
        // Example: 0 gives 1, 1 gives 2, 2 gives 3 and 3 gives 1; an out-of-range 4 gives 2.
        this.mode = this.mode % 3 + 1;
    }

    public byte[] toBytes() {
        // Bytes 2 to 7 are always sent as zero, and the brightness keeps only its low eight bits.
        byte[] data = new byte[8];
        data[0] = (byte)this.mode;
        data[1] = (byte)this.brightness;
        return data;
    }
}
