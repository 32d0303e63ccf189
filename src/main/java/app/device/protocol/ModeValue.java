/*
 * Holds a mode number taken from byte 0 of a buffer of eight or more bytes, and writes it back as
 * an 8-byte record with the mode in byte 0. The constructor parses right away.
 */
package app.device.protocol;

import java.util.Arrays;

public class ModeValue
{
    private int mode;

    public ModeValue(byte[] data)
    {
        this.mode = 0;
        this.parse(data);
    }

    private void reset()
    {
        this.mode = 0;
    }

    public void parse(byte[] data)
    {
        if (data != null && data.length >= 8)
        {
            this.mode = data[0] & 255;
            return;
        }
        this.reset();
    }

    public int getMode()
    {
        return this.mode;
    }

    public void setMode(int mode)
    {
        // Only 0, 1 and 2 are accepted; any other value, such as 3 or -1, sets the mode to 0.
        // parse does not apply this limit, so any value from 0 to 255 can be held.
        if (mode <= 2 && mode >= 0)
        {
            this.mode = mode;
            return;
        }
        this.mode = 0;
    }

    public byte[] toBytes()
    {
        byte[] buffer = new byte[8];
        Arrays.fill(buffer, (byte)0);
        buffer[0] = (byte)this.mode;
        return buffer;
    }
}
