/*
 * Builds the 264-byte device entry record that DeviceInfo2.parse reads back. The string setters
 * ignore null and keep the earlier value. toBytes copies each string into its fixed slot, cut to
 * one byte less than the slot, so a zero byte always follows it.
 */
package app.device.protocol;

import java.util.Arrays;

public class DeviceInfoBuilder
{
    String address;
    byte enabled;
    int frameRate;
    String name;
    String password;
    String username;

    public DeviceInfoBuilder()
    {
        this.name = "";
        this.frameRate = 25;
        this.enabled = 0;
        this.address = "";
        this.username = "";
        this.password = "";
    }

    public void setAddressAndUsername(String address, String username)
    {
        if (address != null)
        {
            this.address = address;
        }
        if (username != null)
        {
            this.username = username;
        }
    }

    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            this.enabled = 1;
            return;
        }
        this.enabled = 0;
    }

    /**
     * The frame rate is stored as given, including 0, which DeviceInfo2.parse reads back as 25.
     */
    public void setNameAndFrameRate(String name, int frameRate)
    {
        if (name != null)
        {
            this.name = name;
        }
        this.frameRate = frameRate;
    }

    public void setPassword(String password)
    {
        if (password != null)
        {
            this.password = password;
        }
    }

    public byte[] toBytes()
    {
        int nameLength;
        int addressLength;
        byte[] buffer = new byte[264];
        Arrays.fill(buffer, (byte)0);
        // Strings are encoded with the platform default charset. The caps count bytes, so a
        // multibyte character can be cut in the middle.
        byte[] nameBytes = this.name.getBytes();
        int length = 63;
        if (nameBytes.length > 63) {
            nameLength = 63;
        } else {
            nameLength = nameBytes.length;
        }
        System.arraycopy(nameBytes, 0, buffer, 0, nameLength);
        // The frame rate fills bytes 64 to 67 in ByteUtil's order. The flag at 68 is followed by
        // zero bytes 69 to 71, then the address starts at 72.
        System.arraycopy(ByteUtil.intToBytes(this.frameRate), 0, buffer, 64, 4);
        buffer[68] = this.enabled;
        byte[] addressBytes = this.address.getBytes();
        if (addressBytes.length > 79) {
            addressLength = 79;
        } else {
            addressLength = addressBytes.length;
        }
        System.arraycopy(addressBytes, 0, buffer, 72, addressLength);
        byte[] usernameBytes = this.username.getBytes();
        if (usernameBytes.length > 31) {
            length = 31;
        } else {
            length = usernameBytes.length;
        }
        // Slot sizes: name 63 bytes at 0, address 79 at 72, username 31 at 152, password 79 at
        // 184. The last slot ends at byte 263, and every byte not written stays zero.
        System.arraycopy(usernameBytes, 0, buffer, 152, length);
        byte[] passwordBytes = this.password.getBytes();
        if (passwordBytes.length > 79) {
            length = 79;
        } else {
            length = passwordBytes.length;
        }
        System.arraycopy(passwordBytes, 0, buffer, 184, length);
        return buffer;
    }
}
