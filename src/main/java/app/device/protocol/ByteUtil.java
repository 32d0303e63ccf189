/*
 * Converts between Java numbers and the little-endian byte order of the device protocol, reads
 * zero-terminated text, and formats bytes, versions and sizes for display. The writers and readers
 * are inverses: readInt(intToBytes(v), 0) returns v, and the same holds for shorts and longs. None
 * of the readers checks bounds, so an offset too close to the array's end throws
 * ArrayIndexOutOfBoundsException.
 */
package app.device.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Little-endian conversions and text helpers for the camera's byte records.
 */
public class ByteUtil {

    /**
     * Lowest byte first; each cast keeps only the low 8 bits, so 0x12345678 gives 78 56 34 12.
     */
    public static byte[] intToBytes(int value) {
        return new byte[] {(byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24)};
    }

    public static byte[] shortToBytes(short value) {
        return new byte[] {(byte)value, (byte)(value >> 8)};
    }

    public static byte[] longToBytes(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte)(value >> (8 * i));
        }
        return b;
    }

    public static int readInt(byte[] data, int offset) {
        // Each byte is masked with 0xFF before shifting so that a negative byte does not
        // sign-extend over the higher bytes; for example, FF 00 00 00 gives 255, not -1.
        return (data[offset + 3] & 0xFF) << 24 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF;
    }

    public static short readShort(byte[] data, int offset) {
        return (short)((data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF);
    }

    public static long bytesToLong(byte[] data, int offset) {
        // Both halves are masked to 32 bits so that the sign bit of the low half does not fill the
        // high half.
        return (readInt(data, offset + 4) & 0xFFFFFFFFL) << 32 | readInt(data, offset) & 0xFFFFFFFFL;
    }

    /**
     * UTF-8 text up to the first zero byte; null gives "".
     */
    public static String bytesToString(byte[] data) {
        return data == null ? "" : bytesToString(data, 0, data.length);
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        int end = offset;
        // Stops at the first zero byte or after length bytes, whichever comes first, so a field
        // with no terminator is taken whole.
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    public static String toHexString(byte[] data) {
        return toLogString(data, data.length);
    }

    /**
     * Upper-case hex of the first count bytes, or of all of them when there are fewer.
     */
    public static String toLogString(byte[] data, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(count, data.length); i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * One dotted part per byte, high byte first: 0x01020304 gives "1.2.3.4".
     */
    public static String formatVersion(int version) {
        return (version >>> 24) + "." + ((version >> 16) & 0xFF) + "." + ((version >> 8) & 0xFF) + "." + (version & 0xFF);
    }

    /**
     * Human-readable size, in steps of 1000 when si is true and 1024 otherwise.
     */
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Negative sizes always take this branch, since they are below either unit.
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes. For 1536 with si false, exp is 1, the
        // prefix is Ki and the result is 1.5 KiB.
        int exp = (int)(Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Locale.US keeps a dot as the decimal separator whatever the phone's language.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
