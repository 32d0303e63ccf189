/*
 * Reads channel, quality and mode from bytes 2, 3 and 4 past an offset. Null input, or an array
 * shorter than 8 bytes, zeroes all three. Quality and mode are clamped when read.
 */
package app.device.protocol;

public class StreamSettings
{
    short channel;
    short mode;
    short quality;

    public StreamSettings()
    {
        this.channel = 0;
        this.quality = 0;
        this.mode = 0;
    }

    private void reset()
    {
        this.channel = 0;
        this.quality = 0;
        this.mode = 0;
    }

    public void parse(byte[] data, int offset)
    {
        if (data != null && data.length >= 8)
        {
            // the first two bytes are not used here
            this.channel = (short)(data[offset + 2] & 255);
            this.quality = (short)(data[offset + 3] & 255);
            this.mode = (short)(data[offset + 4] & 255);
            return;
        }
        this.reset();
    }

    public int getQuality()
    {
        // An out-of-range quality is rewritten to 0 on read, so a parsed 5 returns 0 and stays 0.
        // The valid range is 0 to 3.
        if (this.quality < 0 || this.quality > 3)
        {
            this.quality = 0;
        }
        return this.quality;
    }

    public int getChannel()
    {
        return this.channel;
    }

    public int getMode()
    {
        // Mode is clamped the same way, to the range 0 to 2.
        if (this.mode < 0 || this.mode > 2)
        {
            this.mode = 0;
        }
        return this.mode;
    }
}
