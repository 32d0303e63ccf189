/*
 * Keeps the first byte of a reply, read as 0 to 255; only the value 1 counts as on.
 */
package app.device.protocol;

public class StatusByte
{
    private int status;

    public StatusByte(byte[] data)
    {
        this.status = data[0] & 255;
    }

    public boolean isOn()
    {
        return this.getStatus() == 1;
    }

    public int getStatus()
    {
        return this.status;
    }
}
