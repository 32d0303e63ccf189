/*
 * Decodes the fixed 16-byte report in the constructor and keeps it unchanged afterwards; the
 * getters only return the stored fields.
 */
package common.protocol.data;

import app.device.protocol.ByteUtil;

/**
 * Remote camera battery report (IOCTRL 40448), four little-endian ints: channel, power mode
 * (0 offline, 1 battery, 2 external power), capacity in percent and 1 while charging.
 */
public class BatteryInfo {
    private final int channel;
    private final int mode;
    private final int capacity;
    private final boolean charging;

    /**
     * Needs 16 bytes.
     */
    public BatteryInfo(byte[] data) {
        this.channel = ByteUtil.readInt(data, 0);
        this.mode = ByteUtil.readInt(data, 4);
        this.capacity = ByteUtil.readInt(data, 8);
        // Only the value 1 means charging; 0 or any other number reads as not charging.
        this.charging = ByteUtil.readInt(data, 12) == 1;
    }

    public int getChannel() {
        return this.channel;
    }

    public int getMode() {
        return this.mode;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public boolean isCharging() {
        return this.charging;
    }

    /**
     * True when this report is for the given channel and says it is offline.
     */
    public boolean isOffline(int channel) {
        // Example: a report for channel 2 with mode 0 gives true for 2 and false for 1, so the
        // mode alone is not enough.
        return this.channel == channel && this.mode == 0;
    }
}
