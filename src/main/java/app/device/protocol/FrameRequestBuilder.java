/*
 * Builds the shared 16-byte request that EventDownloadRequest and PlaybackPacket forward to.
 */
package app.device.protocol;

/**
 * 16-byte request naming one recorded event, laid out like EventRemoveRequest: channel in bytes
 * 0..3, event type at 4, a count or number at 5, 6..7 zero, the time packed as GMT into 8..15.
 */
public class FrameRequestBuilder {
    public static byte[] build(int channel, long time, int eventType, int number) {
        byte[] data = new byte[16];
        System.arraycopy(ByteUtil.intToBytes(channel), 0, data, 0, 4);
        data[4] = (byte)eventType;
        // Only the low 8 bits of eventType and number are kept, so a number of 300 becomes 44.
        data[5] = (byte)number;
        // A time of 0 leaves bytes 8..15 zero, because of the check in timeToBytes.
        System.arraycopy(DateUtil.timeToBytes(time), 0, data, 8, 8);
        return data;
    }
}
