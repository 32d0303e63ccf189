/*
 * Two overloads both forward to FrameRequestBuilder.build. They differ only in argument order, and
 * that order decides whether byte 5 carries a speed or a photo number.
 */
package app.device.protocol;

/**
 * Playback start (IOCTRL 7, speed at byte 5) and snapshot save (188, photo number at byte 5)
 * requests, in the FrameRequestBuilder layout.
 */
public class PlaybackPacket {
    public static byte[] build(int channel, int eventType, int speed, long time) {
        return FrameRequestBuilder.build(channel, time, eventType, speed);
    }

    public static byte[] build(int channel, long time, int eventType, int photoNumber) {
        return FrameRequestBuilder.build(channel, time, eventType, photoNumber);
    }
}
