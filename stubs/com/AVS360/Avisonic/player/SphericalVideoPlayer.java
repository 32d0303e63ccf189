/*
 * Stand-in for the AVS360 SphericalVideoPlayer (a 360-degree fish-eye renderer, not served by any registry).
 * It renders nothing itself: the decoder's surface is the view's own texture, so the picture shows
 * undewarped. It reads the lens parameters, tells the handler (message 1) when the decode surface is
 * ready, and reports a tap to the handler given by attachDecoder.
 */
package com.AVS360.Avisonic.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SphericalVideoPlayer extends TextureView {
    private Surface decodeSurface;
    private float ratio;
    public byte[] parameter;
    public int width, height, viewWidth, viewHeight;

    public SphericalVideoPlayer(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setParameter(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        parameter = out.toByteArray();
    }

    public void startRendering(SurfaceTexture texture, int w, int h, Handler handler) {
        decodeSurface = new Surface(texture);
        setSize(w, h);
        if (handler != null) handler.sendEmptyMessage(1);
    }

    public void stopRendering() {
        if (decodeSurface != null) decodeSurface.release();
        decodeSurface = null;
    }

    public Surface getVideoDecodeSurface() { return decodeSurface; }

    /** A tap sends message what with arg1 = index to the handler. */
    public void attachDecoder(Handler handler, int what, int index) {
        setOnClickListener(v -> handler.obtainMessage(what, index, 0).sendToTarget());
    }

    public void setSize(int w, int h) { width = w; height = h; }
    public void setViewSize(int w, int h) { viewWidth = w; viewHeight = h; }
    public void setRatio(float r) { ratio = r; }
    public float getRatio() { return ratio; }
}
