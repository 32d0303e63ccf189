/*
 * Holds the settings for the time shown on screen as an 8-byte record: enabled flag, position, x,
 * text colour and format index in bytes 0 to 4. The no-argument constructor applies defaults:
 * enabled, position 3, colour 1, format 0. parse falls back to these defaults on null or short
 * input. getTimeFormat maps the format index to one of four display patterns.
 */
package app.device.protocol;

import java.util.Arrays;

public class TimeOsdSettings
{
    /**
     * Display patterns, chosen by formatIndex 0 to 3.
     */
    private final String[] timeFormats;
    private int enabled;
    private int formatIndex;
    private int position;
    private int textColor;
    private int x;

    public TimeOsdSettings()
    {
        this.enabled = 0;
        this.position = 0;
        this.x = 0;
        this.textColor = 0;
        this.formatIndex = 0;
        this.timeFormats = new String[]{"[IPCAM] YYYY-MM-DD TUE hh:mm:ss AM", "[IPCAM] YYYY-MM-DD TUE hh:mm:ss", "[IPCAM] MM/DD/YYYY TUE hh:mm:ss AM", "[IPCAM] MM/DD/YYYY TUE hh:mm:ss"};
        setDefaults();
    }

    public TimeOsdSettings(boolean enabled, int position, int x, int textColor, int formatIndex)
    {
        // Fields are zeroed first, then overwritten with the arguments; enabled becomes 1 or 0.
        this.enabled = 0;
        this.position = 0;
        this.x = 0;
        this.textColor = 0;
        this.formatIndex = 0;
        this.timeFormats = new String[]{"[IPCAM] YYYY-MM-DD TUE hh:mm:ss AM", "[IPCAM] YYYY-MM-DD TUE hh:mm:ss", "[IPCAM] MM/DD/YYYY TUE hh:mm:ss AM", "[IPCAM] MM/DD/YYYY TUE hh:mm:ss"};
        this.enabled = enabled ? 1 : 0;
        this.position = position;
        this.x = x;
        this.textColor = textColor;
        this.formatIndex = formatIndex;
    }

    /**
     * Returns an all-zero 8-byte buffer, the same size as the one toBytes returns.
     */
    public static byte[] zeroBuffer()
    {
        byte[] buffer = new byte[8];
        Arrays.fill(buffer, (byte)0);
        return buffer;
    }

    private void setDefaults()
    {
        this.enabled = 1;
        this.position = 3;
        this.x = 0;
        this.textColor = 1;
        this.formatIndex = 0;
    }

    public void parse(byte[] data)
    {
        if (data != null && data.length >= 8)
        {
            // Each byte is read as 0 to 255. An enabled byte other than 1 reads as disabled in
            // isEnabled.
            this.enabled = data[0] & 255;
            this.position = data[1] & 255;
            this.x = data[2] & 255;
            this.textColor = data[3] & 255;
            this.formatIndex = data[4] & 255;
            return;
        }
        this.setDefaults();
    }

    public byte[] toBytes()
    {
        byte[] buffer = new byte[8];
        Arrays.fill(buffer, (byte)0);
        // Bytes 5 to 7 stay zero, and each int is cut to its low byte.
        buffer[0] = (byte)this.enabled;
        buffer[1] = (byte)this.position;
        buffer[2] = (byte)this.x;
        buffer[3] = (byte)this.textColor;
        buffer[4] = (byte)this.formatIndex;
        return buffer;
    }

    public int getTextColor()
    {
        return this.textColor;
    }

    public int getX()
    {
        return this.x;
    }

    public boolean isEnabled()
    {
        return this.enabled == 1;
    }

    public int getFormatIndex()
    {
        return this.formatIndex;
    }

    /**
     * formatIndex is used directly as the array index, so it must be 0 to 3.
     */
    public String getTimeFormat()
    {
        return this.timeFormats[this.formatIndex];
    }

    public int getPosition()
    {
        return this.position;
    }
}
