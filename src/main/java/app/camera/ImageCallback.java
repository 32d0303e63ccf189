/*
 * A listener a camera calls with each decoded frame, and with progress or error codes and two
 * integer arguments.
 */
package app.camera;

import android.graphics.Bitmap;

/** Receives a camera's decoded images, progress and connection/error states. */
public interface ImageCallback {
    void onImageLoaded(Bitmap bitmap, Object sender);

    void onProgress(int what, Object sender, int arg1, int arg2);

    void onError(int what, Object sender, int arg1, int arg2);
}
