/*
 * Holds a 36-byte record made of a 32-byte zero-padded name followed by four flag bytes. It is
 * built either from received data or from the caller's parts.
 */
package app.device.protocol;

public class NameRecord
{
    public byte flag1;
    public byte flag2;
    public byte flag3;
    public byte flag4;
    public byte[] nameBytes = new byte[32];

    public NameRecord(byte[] data)
    {
        // Null or short data leaves the name all zeros and every flag 0.
        if (data != null && data.length >= NameRecord.getRecordSize())
        {
            System.arraycopy(data, 0, this.nameBytes, 0, this.nameBytes.length);
            this.flag1 = data[32];
            this.flag2 = data[33];
            this.flag3 = data[34];
            this.flag4 = data[35];
        }
    }

    /**
     * Reads from index n up to the first zero byte or the end of the 32 bytes, turning each byte
     * into one char. A byte above 127 becomes a sign-extended char, and a negative n returns "".
     */
    public String readStringAt(int n)
    {
        if (n < 0) {
            return "";
        }
        StringBuilder s = new StringBuilder("");
        while (true)
        {
            if (n >= this.nameBytes.length || this.nameBytes[n] == 0)
            {
                return s.toString();
            }
            s.append((char)this.nameBytes[n]);
            ++n;
        }
    }

    public NameRecord(byte[] name, byte flag1, byte flag2, byte flag3, byte flag4)
    {
        // A name longer than 32 bytes makes arraycopy throw; a shorter name leaves the rest of the
        // array zero.
        System.arraycopy(name, 0, this.nameBytes, 0, name.length);
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
    }

    public static int getRecordSize()
    {
        return 36;
    }
}
