/*
 * Splits a byte buffer into records keyed by type, and also offers a hex formatter and a lookup of
 * the type 22 record. Parsing stops at the first zero length, the first zero type or the first
 * record that runs past the buffer, and keeps the records it already collected.
 */
package com.velvalia.wizard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TlvParser {

    /**
     * Parses length/type/value records; the length byte counts the type byte as well.
     */
    public static Map<Integer, byte[]> parseTlv(byte[] data) {
        Map<Integer, byte[]> tlvMap = new HashMap<>();
        int index = 0;

        while (index < data.length) {
            int length = data[index++] & 0xFF;
            if (length == 0) break;
            int end = index + length;
            if (end > data.length) break;
            int type = data[index];
            if (type == 0) break;

            // For bytes 03 05 AA BB, length 3 gives end 4, type 05 and value AA BB. The type is
            // read as a signed byte, so types from 0x80 up become negative keys, and a repeated
            // type overwrites the earlier value.
            byte[] value = Arrays.copyOfRange(data, index + 1, end);
            index = end;

            // A length of 1 leaves an empty value, which is skipped but still consumed.
            if (value != null && value.length > 0) {
                tlvMap.put(type, value);
            }
        }

        return tlvMap;
    }

    static String toHex(byte[] array) {
        if (array == null) return null;
        final int len = array.length;
        StringBuilder bl = new StringBuilder(len * 2);
        for (byte anArray : array)
            bl.append(String.format("%02X", anArray));
        return bl.toString();
    }

    public static byte[] getTag22Value(Map<Integer, byte[]> tlvMap) {
        if (tlvMap.containsKey(22)) {
            return tlvMap.get(22);
        }
        return null;
    }

}
