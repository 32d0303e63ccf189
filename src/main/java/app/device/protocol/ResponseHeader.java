/*
 * Holds the first four bytes of a response header, reading the fourth as an unsigned status.
 * toBytes writes them back into an 8-byte array padded with zeros.
 */
package app.device.protocol;

import java.util.Arrays;

public class ResponseHeader {
    byte s1 = 0;
    byte s2 = 0;
    byte s3 = 0;
    int result = 0;

    public void parse(byte[] data) {
        this.s1 = data[0];
        this.s2 = data[1];
        this.s3 = data[2];
        this.result = (data[3] & 0xFF);
    }

    public int getStatus() {
        return this.result;
    }

    public boolean isSuccess() {
        // Only status 255 counts as success.
        return this.result == 255;
    }

    public byte[] toBytes() {
        byte[] data = new byte[8];
        Arrays.fill(data, (byte) 0);
        data[0] = this.s1;
        data[1] = this.s2;
        data[2] = this.s3;
        data[3] = ((byte) this.result);
        return data;
    }

    public void setStatus(byte status) {
        // A negative byte is stored sign-extended, so setStatus((byte) 0xFF) stores -1. isSuccess
        // then returns false, while toBytes still writes 0xFF.
        this.result = status;
    }
}
