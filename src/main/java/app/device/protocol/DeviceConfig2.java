/*
 * Holds a 128-byte configuration record: channel, quality, picture levels, two TimeSlot schedules,
 * a name, a serial number and start and end times. parse reads each field from a fixed offset, and
 * toBytes writes it back at the same offset. When input is null or shorter than 128 bytes, parse
 * calls reset and restores defaults. The schedules are kept as TimeSlot objects and exposed
 * through getters that return their bytes as 0 to 255.
 */
package app.device.protocol;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class DeviceConfig2
{
    private final int[] channelValues;
    private int brightness;
    private int channel;
    private int contrast;
    private String deviceName;
    private long endTime;
    private int hue;
    private int quality;
    private TimeSlot schedule1;
    private TimeSlot schedule2;
    private int saturation;
    private String serialNumber;
    private long startTime;

    public DeviceConfig2()
    {
        // The channel numbers that nextChannel steps through, in the order 0, 1, 2.
        this.channelValues = new int[]{0, 1, 2};
        this.schedule1 = new TimeSlot();
        this.schedule2 = new TimeSlot();
        this.deviceName = "";
        this.serialNumber = "";
    }

    public void parse(byte[] data)
    {
        if (data != null && data.length >= 128)
        {
            this.channel = data[0] & 255;
            this.quality = data[1] & 255;
            this.brightness = data[2] & 255;
            this.contrast = data[3] & 255;
            this.saturation = data[4] & 255;
            this.hue = data[5] & 255;
            // A schedule is enabled only when its flag byte is exactly 1; any other value, such as
            // 2, reads as disabled.
            boolean schedule1Enabled = (data[8] & 255) == 1;
            this.schedule1.set(schedule1Enabled, data[9] & 255, data[10] & 255, data[11] & 255);
            boolean schedule2Enabled = (data[12] & 255) == 1;
            this.schedule2.set(schedule2Enabled, data[13] & 255, data[14] & 255, data[15] & 255);
            try
            {
                // Each 32-byte text field is decoded as UTF-8, then every character other than a
                // word character or hyphen is removed, which also drops the zero padding. For
                // example, "cam-1" followed by zeros becomes "cam-1".
                this.deviceName = new String(data, 16, 32, "UTF-8").replaceAll("[^\\w-]", "");
                this.serialNumber = new String(data, 48, 32, "UTF-8").replaceAll("[^\\w-]", "");
                // The two 8-byte times sit at 80 and 88, right after the serial number; their byte
                // order is the one ByteUtil uses.
                this.startTime = ByteUtil.bytesToLong(data, 80);
                this.endTime = ByteUtil.bytesToLong(data, 88);
                return;
            }
            catch (UnsupportedEncodingException e)
            {
                // If UTF-8 decoding fails, the fields read before this point stay updated, while
                // the name, serial number and times keep their previous values.
                e.printStackTrace();
                return;
            }
        }
        // Null or short input resets the fields rather than keeping the old ones.
        this.reset();
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getQuality() {
        return this.quality;
    }

    public byte[] toBytes()
    {
        byte[] buffer = new byte[128];
        // Bytes 6 to 7 and 96 to 127 stay zero. Each int field is cut to its low byte, so 300 is
        // written as 44.
        Arrays.fill(buffer, (byte)0);
        buffer[0] = (byte)this.channel;
        buffer[1] = (byte)this.quality;
        buffer[2] = (byte)this.brightness;
        buffer[3] = (byte)this.contrast;
        buffer[4] = (byte)this.saturation;
        buffer[5] = (byte)this.hue;
        System.arraycopy(this.schedule1.toBytes(), 0, buffer, 8, 4);
        System.arraycopy(this.schedule2.toBytes(), 0, buffer, 12, 4);
        // The string bytes use the platform default charset, while parse decodes these fields as
        // UTF-8.
        System.arraycopy(this.deviceName.getBytes(), 0, buffer, 16, this.deviceName.getBytes().length);
        System.arraycopy(this.serialNumber.getBytes(), 0, buffer, 48, this.serialNumber.getBytes().length);
        System.arraycopy(ByteUtil.longToBytes(this.startTime), 0, buffer, 80, 8);
        System.arraycopy(ByteUtil.longToBytes(this.endTime), 0, buffer, 88, 8);
        return buffer;
    }

    public String getDeviceName()
    {
        return this.deviceName;
    }

    public String getSerialNumber()
    {
        return this.serialNumber;
    }

    /**
     * Masking with 255 turns the signed byte stored in the TimeSlot back into 0 to 255, so a
     * stored -1 returns 255.
     */
    public int getSchedule2Hour() {
        return 255 & this.schedule2.hour;
    }

    public int getSchedule2Minute() {
        return 255 & this.schedule2.minute;
    }

    public int getSchedule2Second() {
        return 255 & this.schedule2.second;
    }

    public int getSchedule1Hour() {
        return 255 & this.schedule1.hour;
    }

    public int getSchedule1Minute() {
        return 255 & this.schedule1.minute;
    }

    public int getSchedule1Second() {
        return 255 & this.schedule1.second;
    }

    public int getChannel() {
        return this.channel;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void reset()
    {
        this.channel = 0;
        // Quality and the picture levels reset to 50, channel to 0; hue is not reset and keeps its
        // value.
        this.quality = 50;
        this.brightness = 50;
        this.contrast = 50;
        this.saturation = 50;
        this.schedule1.set(false, 0, 0, 0);
        this.schedule2.set(false, 0, 0, 0);
        this.deviceName = "";
        this.serialNumber = "";
        this.startTime = 0L;
        this.endTime = 0L;
    }

    public boolean isSchedule2Enabled()
    {
        return this.schedule2.enabled == 1;
    }

    public boolean isSchedule1Enabled()
    {
        return this.schedule1.enabled == 1;
    }

    public int getHue() {
        return this.hue;
    }

    /**
     * The object is stored by reference, so later changes to it show up in this config and in
     * toBytes.
     */
    public void setSchedule1(TimeSlot timeSlot) {
        this.schedule1 = timeSlot;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public void setSchedule2(TimeSlot timeSlot) {
        this.schedule2 = timeSlot;
    }

    public void nextChannel()
    {
        // The current channel is used as an index into channelValues. At index 2 it wraps to
        // channelValues[0]; otherwise it moves on one, for example from 0 to 1.
        int n = this.getChannel();
        if (n == this.channelValues.length - 1)
        {
            this.channel = this.channelValues[0];
            return;
        }
        this.channel = this.channelValues[n + 1];
    }

}
