/*
 * Single-method listener the camera calls with IOCTRL replies and, for data-only listeners, with
 * state codes and null data.
 */
package app.camera;

/** Receives a camera's IOCTRL replies and AV data: what is the IOCTRL type, sender the camera. */
public interface DataCallback {
    void onData(int what, Object sender, byte[] data);
}
