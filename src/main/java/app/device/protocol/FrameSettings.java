/*
 * Holds a 16-byte encoding record: channel, resolution, frame rate, hue, contrast, sharpness, GOP,
 * bitrate and type. Type, frame rate, GOP and bitrate are set by index into the static tables.
 * They are read back either as the raw value or, through the get...Index methods, as that value's
 * position in its table. parse and toBytes use the same byte order and leave bytes 9 to 15 unused.
 * reset sets every field to zero.
 */
package app.device.protocol;

import java.util.Arrays;

public class FrameSettings
{
    /**
     * Index-to-value tables: entry i is what the matching setter stores for index i. For example,
     * setBitrate(2) stores 8.
     */
    public static final int[] typeValues = new int[]{2, 1, 3};
    public static final int[] frameRates = new int[]{1, 2, 3, 4, 5, 6};
    public static final int[] gopValues = new int[]{1, 3, 6};
    public static final int[] bitrates = new int[]{1, 5, 8, 11};
    private int bitrate;
    private int channel;
    private int contrast;
    private int frameRate;
    private int gop;
    private int hue;
    private int resolution;
    private int sharpness;
    private int type;

    public FrameSettings()
    {
        this.channel = 0;
        this.resolution = 0;
        this.frameRate = 0;
        this.hue = 0;
        this.contrast = 0;
        this.sharpness = 0;
        this.gop = 0;
        this.bitrate = 0;
        this.type = 0;
    }

    public void nextType()
    {
        // Steps the type through 2, 1, 3 and back. Type 1 sits at index 1, so it becomes 3, and 3
        // wraps to 2. A type not in the table counts as index 0, so it becomes 1.
        int index = this.getTypeIndex();
        if (index == typeValues.length - 1)
        {
            this.type = typeValues[0];
            return;
        }
        this.type = typeValues[index + 1];
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    /**
     * A negative index, or one past the table, stores 0 instead of throwing. For example,
     * setType(5) sets the type to 0.
     */
    public void setType(int index)
    {
        int value = 0;
        if (index >= 0)
        {
            int[] values = typeValues;
            value = 0;
            if (index < values.length)
            {
                value = typeValues[index];
            }
        }
        this.type = value;
    }

    public int getResolution() {
        return this.resolution;
    }

    public void setGop(int index)
    {
        int value = 0;
        if (index >= 0)
        {
            int[] values = gopValues;
            value = 0;
            if (index < values.length)
            {
                value = gopValues[index];
            }
        }
        this.gop = value;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    /**
     * A linear search that returns the table position of the stored bitrate. A value not in the
     * table, such as 0 after reset, also returns 0, the same as the first entry.
     */
    public int getBitrateIndex()
    {
        int n = 0;
        while (true)
        {
            if (n >= bitrates.length)
            {
                return 0;
            }
            if (this.bitrate == bitrates[n])
            {
                return n;
            }
            n = n + 1;
        }
    }

    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getType() {
        return this.type;
    }

    /**
     * The same search over typeValues, so a type of 0 returns 0 just as type 2 does.
     */
    public int getTypeIndex()
    {
        int n = 0;
        while (true)
        {
            if (n >= typeValues.length)
            {
                return 0;
            }
            if (this.type == typeValues[n])
            {
                return n;
            }
            n = n + 1;
        }
    }

    public int getGop() {
        return this.gop;
    }

    /**
     * The same search over gopValues; a GOP of 6 returns 2.
     */
    public int getGopIndex()
    {
        int n = 0;
        while (true)
        {
            if (n >= gopValues.length)
            {
                return 0;
            }
            if (this.gop == gopValues[n])
            {
                return n;
            }
            n = n + 1;
        }
    }

    public int getHue() {
        return this.hue;
    }

    public int getContrast() {
        return this.contrast;
    }

    public int getSharpness() {
        return this.sharpness;
    }

    public void reset()
    {
        this.channel = 0;
        this.resolution = 0;
        this.frameRate = 0;
        this.hue = 0;
        this.contrast = 0;
        this.sharpness = 0;
        this.gop = 0;
        this.bitrate = 0;
        this.type = 0;
    }

    public byte[] toBytes()
    {
        byte[] buffer = new byte[16];
        Arrays.fill(buffer, (byte)0);
        // Each field is cut to its low byte.
        buffer[0] = (byte)this.channel;
        buffer[1] = (byte)this.resolution;
        buffer[2] = (byte)this.frameRate;
        buffer[3] = (byte)this.hue;
        buffer[4] = (byte)this.contrast;
        buffer[5] = (byte)this.sharpness;
        buffer[6] = (byte)this.gop;
        buffer[7] = (byte)this.bitrate;
        buffer[8] = (byte)this.type;
        return buffer;
    }

    public void setBitrate(int index)
    {
        int value = 0;
        if (index >= 0)
        {
            int[] values = bitrates;
            value = 0;
            if (index < values.length)
            {
                value = bitrates[index];
            }
        }
        this.bitrate = value;
    }

    /**
     * The same search over frameRates; a frame rate of 4 returns 3.
     */
    public int getFrameRateIndex()
    {
        int n = 0;
        while (true)
        {
            if (n >= frameRates.length)
            {
                return 0;
            }
            if (this.frameRate == frameRates[n])
            {
                return n;
            }
            n = n + 1;
        }
    }

    /**
     * For example, index 0 stores 1, and index 6 is past the table, so it stores 0.
     */
    public void setFrameRate(int index)
    {
        int value = 0;
        if (index >= 0)
        {
            int[] values = frameRates;
            value = 0;
            if (index < values.length)
            {
                value = frameRates[index];
            }
        }
        this.frameRate = value;
    }

    /**
     * The first four arguments are table indices, and the rest are raw values; the channel is left
     * unchanged.
     */
    public void setAll(int typeIndex, int frameRateIndex, int bitrateIndex, int gopIndex, int resolution, int hue, int contrast, int sharpness)
    {
        this.setType(typeIndex);
        this.setFrameRate(frameRateIndex);
        this.setBitrate(bitrateIndex);
        this.setGop(gopIndex);
        this.setResolution(resolution);
        this.setHue(hue);
        this.setContrast(contrast);
        this.setSharpness(sharpness);
    }

    public void parse(byte[] data)
    {
        // Each byte is read as 0 to 255. Null or short input zeroes every field through reset.
        if (data != null && data.length >= 16)
        {
            this.channel = data[0] & 255;
            this.resolution = data[1] & 255;
            this.frameRate = data[2] & 255;
            this.hue = data[3] & 255;
            this.contrast = data[4] & 255;
            this.sharpness = data[5] & 255;
            this.gop = data[6] & 255;
            this.bitrate = data[7] & 255;
            this.type = data[8] & 255;
            return;
        }
        this.reset();
    }
}
