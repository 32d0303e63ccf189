/*
 * Holds one device entry: name, frame rate, enabled flag, address, username and password. parse
 * reads them from fixed-width, zero-terminated fields starting at an offset, in the layout
 * DeviceInfoBuilder.toBytes writes. Null input, or an array shorter than 264 bytes, resets every
 * field to its default, and set assigns all fields directly.
 */
package app.device.protocol;

public class DeviceInfo2
{
    String address;
    byte enabled;
    int frameRate;
    String name;
    String password;
    String username;

    public DeviceInfo2()
    {
        this.name = "";
        this.frameRate = 25;
        this.enabled = 0;
        this.address = "";
        this.username = "";
        this.password = "";
    }

    public void parse(byte[] data, int offset)
    {
        if (data == null || data.length < 264)
        {
            this.reset();
            return;
        }
        this.name = DeviceInfo2.readString(data, offset, 64);
        int position = offset + 64;
        // The frame rate takes four bytes at offset 64 to 67, in the byte order ByteUtil.readInt
        // uses.
        this.frameRate = ByteUtil.readInt(data, position);
        position = position + 4;
        // A zero frame rate is treated as unset and replaced by the default of 25.
        if (this.frameRate == 0)
        {
            this.frameRate = 25;
        }
        this.enabled = data[position];
        // the flag byte is followed by three unused bytes
        int addressOffset = position + 1 + 3;
        // With offset 0 the fields sit at: name 0, rate 64, flag 68, address 72, username 152,
        // password 184.
        this.address = DeviceInfo2.readString(data, addressOffset, 80);
        int usernameOffset = addressOffset + 80;
        this.username = DeviceInfo2.readString(data, usernameOffset, 32);
        this.password = DeviceInfo2.readString(data, usernameOffset + 32, 80);
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * Only a flag byte of exactly 1 counts as enabled.
     */
    public boolean isEnabled() {
        return this.enabled == 1;
    }

    public void reset()
    {
        this.name = "";
        this.frameRate = 25;
        this.enabled = 0;
        this.address = "";
        this.username = "";
        this.password = "";
    }

    public void set(String name, int frameRate, boolean enabled, String address, String username, String password)
    {
        this.name = name;
        this.frameRate = frameRate;
        int enabledValue = enabled ? 1 : 0;
        this.enabled = (byte) enabledValue;
        this.address = address;
        this.username = username;
        this.password = password;
    }

    // reads a zero-terminated string of at most maxLength bytes
    public static String readString(byte[] data, int start, int maxLength)
    {
        int end;
        // Scans forward until a zero byte or maxLength bytes, whichever comes first. For example,
        // "abc" followed by 0 gives end = start + 3.
        for (end = start; end < start + maxLength && data[end] != 0; end = end + 1) {
        }
        if (end == start) {
            return "";
        }
        // The bytes are decoded with the platform default charset.
        return new String(data, start, end - start);
    }

    public String getName() {
        return this.name;
    }
}
