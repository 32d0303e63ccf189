/*
 * Holds one schedule entry as four bytes: an enabled flag, then hour, minute and second. toBytes
 * returns them in that order, which is how DeviceConfig2 copies them into its record.
 */
package app.device.protocol;

public class TimeSlot
{
    public byte enabled;
    public byte hour;
    public byte minute;
    public byte second;

    public TimeSlot()
    {
        this.enabled = 0;
        this.hour = 0;
        this.minute = 0;
        this.second = 0;
    }

    public TimeSlot(boolean enabled, int hour, int minute, int second)
    {
        this.set(enabled, hour, minute, second);
    }

    public void set(boolean enabled, int hour, int minute, int second)
    {
        // Enabled is stored as 1 or 0.
        this.enabled = enabled ? (byte)1 : 0;
        // Values are cut to a byte, so 200 is stored as -56; readers mask with 255 to get 200
        // back.
        this.hour = (byte)hour;
        this.minute = (byte)minute;
        this.second = (byte)second;
    }

    public byte[] toBytes()
    {
        return new byte[]{this.enabled, this.hour, this.minute, this.second};
    }
}
