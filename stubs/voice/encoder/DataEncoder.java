// Stand-in for the sound-wave SDK (voice.*): the message text the tones carry. A message is the
// info type digit (0 MAC+password, 1 SSID+password, 3 text) and hex fields split by '.'.
package voice.encoder;

import java.nio.charset.StandardCharsets;

import voice.StringEncoder;

public class DataEncoder {
    private static StringEncoder stringEncoder;

    public static void setStringEncoder(StringEncoder encoder) {
        stringEncoder = encoder;
    }

    public static byte[] toBytes(String text) {
        return stringEncoder != null ? stringEncoder.string2Bytes(text) : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] bytes) {
        return stringEncoder != null ? stringEncoder.bytes2String(bytes, 0, bytes.length) : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String encodeSSIDWiFi(String ssid, String pwd) {
        return "1" + hex(toBytes(ssid)) + "." + hex(toBytes(pwd));
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
