/*
 * Passes its arguments straight to FrameRequestBuilder.build, so count goes into byte 5 and the
 * time is packed as GMT.
 */
package app.device.protocol;

/**
 * Request for one event, in the FrameRequestBuilder layout.
 */
public class EventDownloadRequest {
    public static byte[] buildRequest(int channel, long time, byte eventType, int count) {
        return FrameRequestBuilder.build(channel, time, eventType, count);
    }
}
