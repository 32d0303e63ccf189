/*
 * Decodes a network record that starts at an offset: mode, status, MAC address, two flag bytes,
 * HTTP and media ports, IP address and gateway. The constructor parses at once. Null input, or an
 * array shorter than 32 bytes, zeroes every field. Addresses are kept as raw bytes and turned into
 * dotted decimal strings only when read.
 */
package app.device.protocol;

import java.util.Arrays;

public class NetworkInfo2
{
    byte[] flags = new byte[2];
    byte[] gateway = new byte[4];
    byte[] ipAddress = new byte[4];
    byte[] macAddress = new byte[6];
    int mediaPort = 0;
    int mode = 0;
    int httpPort = 0;
    int status = 0;

    public NetworkInfo2(byte[] data, int offset)
    {
        this.parse(data, offset);
    }

    private void reset()
    {
        this.mode = 0;
        this.status = 0;
        Arrays.fill(this.macAddress, (byte)0);
        Arrays.fill(this.flags, (byte)0);
        this.httpPort = 0;
        this.mediaPort = 0;
        Arrays.fill(this.ipAddress, (byte)0);
        Arrays.fill(this.gateway, (byte)0);
    }

    public void parse(byte[] data, int offset)
    {
        if (data != null && data.length >= 32) {
            // Mode and status are stored without masking, so a byte above 127 reads as a negative
            // int.
            this.mode = data[offset];
            int position = offset + 1;
            this.status = data[position];
            position = position + 1;
            // Byte positions after offset: mode 0, status 1, MAC 2 to 7, flags 14 to 15, HTTP port
            // 16 to 17, media port 18 to 19, IP 24 to 27, gateway 28 to 31.
            System.arraycopy(data, position, this.macAddress, 0, this.macAddress.length);
            // the MAC address is followed by six bytes not used here
            position = position + 6 + 6;
            System.arraycopy(data, position, this.flags, 0, this.flags.length);
            position = position + 2;
            // Ports are little-endian: bytes 0x90 and 0x1F give 0x1F90, which is 8080.
            this.httpPort = (data[position + 1] & 255) << 8 | data[position] & 255;
            position = position + 2;
            this.mediaPort = (data[position + 1] & 255) << 8 | data[position] & 255;
            position = position + 2;
            // four bytes not used here
            position = position + 4;
            System.arraycopy(data, position, this.ipAddress, 0, 4);
            System.arraycopy(data, position + 4, this.gateway, 0, 4);
            return;
        }
        this.reset();
    }

    public String getGateway() {
        return NetworkInfo2.formatAddress(this.gateway);
    }

    public int getHttpPort() {
        return this.httpPort;
    }

    public int getMediaPort() {
        return this.mediaPort;
    }

    public int getStatus() {
        return this.status;
    }

    public int getMode() {
        return this.mode;
    }

    // formats the bytes as unsigned numbers separated by dots
    public static String formatAddress(byte[] address)
    {
        String result = "";
        for (int n = 0; n < address.length; ++n)
        {
            int value = address[n] & 255;
            if (n < address.length - 1)
            {
                result = result + value + ".";
            }
            else
            {
                result = result + value;
            }
        }
        return result;
    }

    public String getIpAddress() {
        return NetworkInfo2.formatAddress(this.ipAddress);
    }
}
