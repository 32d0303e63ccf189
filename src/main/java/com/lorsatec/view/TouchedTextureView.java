/*
 * Holds one TextureZoomController and forwards the attach, detach and measure calls to it, passing
 * itself as the view to control. release does nothing beyond detaching.
 */
package com.lorsatec.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.TextureView;

import app.camera.CameraDevice;

/**
 * TextureView twin of TouchedView for hardware-decoded video: the camera draws into the view's
 * surface, and TextureZoomController pans, zooms and turns drags at minimum scale into swipes.
 */
public class TouchedTextureView extends TextureView {
    private final TextureZoomController zoomController;

    public TouchedTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built once with the view; attaching and detaching reuse the same controller.
        zoomController = new TextureZoomController(context);
    }

    public void attachController(CameraDevice controller, int index) {
        zoomController.attach(this, controller, index);
    }

    /**
     * Like attachController, and taps are posted to handler as what with arg1 index.
     */
    public void attachStream(CameraDevice controller, Handler handler, int what, int index) {
        zoomController.attachWithHandler(this, controller, handler, what, index);
    }

    public void detachController() {
        zoomController.detach();
    }

    public void release() {
        detachController();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Called after super, so the view's own size is already set; the controller gets the raw
        // MeasureSpec values, each packing a mode with a size.
        zoomController.onSizeMeasured(widthMeasureSpec, heightMeasureSpec);
    }
}
