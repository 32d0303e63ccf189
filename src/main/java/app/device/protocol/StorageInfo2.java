/*
 * Decodes a storage and identity record: two 16-byte ids, four version bytes, little-endian total
 * and free sizes, a status byte and a flag byte. These are followed by an IP address and, in the
 * 88-byte form, a second id. Getters render the ids as hex through ByteUtil, the version and IP as
 * dotted decimals, and the sizes as text. DeviceConfig extends this class and reuses versionBytes,
 * the size fields and clear().
 */
package app.device.protocol;

import java.util.Arrays;

public class StorageInfo2
{
    private byte[] hardwareIdBytes = new byte[16];
    private byte[] softwareIdBytes = new byte[16];
    /**
     * Package-visible so that DeviceConfig can fill these fields directly.
     */
    byte[] versionBytes = new byte[4];
    long totalSize = 0L;
    long freeSize = 0L;
    private int statusCode = 0;
    private int flag = 0;
    private byte[] ipBytes = new byte[4];
    private byte[] secondIdBytes = new byte[16];

    public StorageInfo2()
    {
        clear();
    }

    public void parse(byte[] data, int offset)
    {
        if ((data == null) || (data.length < 56))
        {
            clear();
            return;
        }
        System.arraycopy(data, offset, this.hardwareIdBytes, 0, 16);
        offset += 16;
        System.arraycopy(data, offset, this.softwareIdBytes, 0, 16);
        offset += 16;
        System.arraycopy(data, offset, this.versionBytes, 0, 4);
        offset += 4;

        offset += 3;
        byte d = data[offset];
        byte c = data[(offset - 1)];
        byte b = data[(offset - 2)];
        byte a = data[(offset - 3)];
        // With offset 0 the cursor is now at byte 40, where the total size begins.
        ++offset;

        // sizes are little-endian
        int total = (data[(offset + 3)] & 0xFF) << 24 | (data[(offset + 2)] & 0xFF) << 16 | (data[(offset + 1)] & 0xFF) << 8 | data[offset] & 0xFF;
        // The int is widened to long with its sign kept, so a top byte of 128 or more gives a
        // negative size.
        this.totalSize = total;
        offset += 4;

        int free = (data[(offset + 3)] & 0xFF) << 24 | (data[(offset + 2)] & 0xFF) << 16 | (data[(offset + 1)] & 0xFF) << 8 | data[offset] & 0xFF;
        this.freeSize = free;
        offset += 4;

        // With offset 0 the status is byte 48 and the flag is byte 49.
        this.statusCode = (data[offset] & 0xFF);
        this.flag = (data[(++offset)] & 0xFF);

        // Only the exact lengths 56 and 88 read the trailing fields; any other length leaves
        // ipBytes and secondIdBytes unchanged. With offset 0, the 56-byte form has the IP at byte
        // 50, and the 88-byte form has it at byte 52 with the second id at 56.
        if (data.length == 56)
        {
            ++offset;
            System.arraycopy(data, offset, this.ipBytes, 0, 4);
        }
        else if (data.length == 88)
        {
            offset += 3;
            System.arraycopy(data, offset, this.ipBytes, 0, 4);
            System.arraycopy(data, offset + 4, this.secondIdBytes, 0, 16);
        }
    }

    public String getVersionString()
    {
        return toDottedString(versionBytes);
    }

    public long getFreeSize()
    {
        return this.freeSize;
    }

    public String getFreeSizeText()
    {
        // The size is treated as megabytes and multiplied by 1,000,000 before
        // ByteUtil.formatBytes. Zero or less gives "0 MB".
        return freeSize > 0L ? ByteUtil.formatBytes(freeSize * 1000000L, true) : "0 MB";
    }

    public String getSecondIdHex()
    {
        return ByteUtil.toHexString(secondIdBytes);
    }

    public String getHardwareIdHex()
    {
        return ByteUtil.toHexString(hardwareIdBytes);
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getIpAddress()
    {
        return toDottedString(ipBytes);
    }

    public long getTotalSize()
    {
        return totalSize;
    }

    public String getTotalSizeText()
    {
        return totalSize > 0L ? ByteUtil.formatBytes(totalSize * 1000000L, true) : "0 MB";
    }

    public String getSoftwareIdHex()
    {
        return ByteUtil.toHexString(softwareIdBytes);
    }

    /**
     * Resets only the ids, version and sizes. statusCode, flag, ipBytes and secondIdBytes keep
     * their values.
     */
    protected void clear()
    {
        Arrays.fill(this.hardwareIdBytes, (byte)0);
        Arrays.fill(this.softwareIdBytes, (byte)0);
        Arrays.fill(this.versionBytes, (byte)0);

        totalSize = 0L;
        freeSize = 0L;
    }

    /**
     * Joins the bytes as unsigned decimals from the last byte to the first, so {1,0,168,192} gives
     * 192.168.0.1.
     */
    public static String toDottedString(byte[] data)
    {
        int len = data.length;
        String line = "";
        for (int idx = len - 1;idx >= 0;--idx)
        {
            if (idx >= 1)
                line = line + (data[idx] & 0xFF) + ".";
            else
                line = line + (data[idx] & 0xFF);
        }
        return line;
    }

    public boolean isEnabled()
    {
        return this.flag == 1;
    }
}
