/*
 * Drives pinch zoom and drag panning of a camera TextureView through one shared Matrix and turns
 * other gestures into camera events. TouchZoomListener saves the transform when a gesture starts
 * and rebuilds it from that copy on each move, clamped to the content bounds; at minimum scale a
 * drag becomes a swipe sent to the CameraDevice. A GestureDetector fed the same touches posts taps
 * and long presses to the Handler, and the surface listener records the texture size as content
 * size and hands the player a Surface. attach installs the listeners, and onSizeMeasured supplies
 * the view size that clamping needs.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.camera.CameraDevice;

public class TextureZoomController {
    private Context context;
    /**
     * Finger spacing when the second finger went down; the zoom ratio divides the current spacing
     * by it.
     */
    private float startDistance;
    /**
     * Content size in pixels, taken from the surface texture size.
     */
    private float contentWidth;
    private float contentHeight;
    /**
     * View size from the last onSizeMeasured; while either one is 0, pan and zoom results are not
     * clamped.
     */
    private float viewWidth;
    private float viewHeight;
    /**
     * Margins that center scaled content in the view. They are set only in onSizeMeasured when an
     * image view is present and stay 0 otherwise.
     */
    private float offsetX;
    private float offsetY;
    private boolean debug = false;
    /**
     * Smallest x scale the zoom allows; zooming below it snaps back to this scale.
     */
    private float minScale = 1.0f;
    /**
     * Live matrix applied to the views; savedTransform is its copy from the start of the current
     * drag or pinch.
     */
    private Matrix transform = new Matrix();
    private Matrix savedTransform = new Matrix();
    /**
     * Touch position when the gesture began, which pan and swipe measure from; midPoint is the
     * pinch center.
     */
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private CameraDevice player;
    private TextureView textureView;
    private Handler handler;
    /**
     * Sent with messageWhat and the player in every handler message, so the receiver can tell
     * which view sent it.
     */
    private int index = -1;
    private int messageWhat = -1;
    private GestureDetector gestureDetector;
    /**
     * Set while a swipe's 200 ms window is open; further swipes in that window are dropped.
     */
    private boolean busy;
    private ImageView imageView;

    private class GestureListener implements GestureDetector.OnGestureListener {
        GestureListener() {
        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
            return false;
        }

        /**
         * Sends arg2 9 with the view index and player; unlike a tap it has no consumed result to
         * report.
         */
        public void onLongPress(MotionEvent e) {
            if (TextureZoomController.this.debug) {
                Toast.makeText(TextureZoomController.this.context, "onLongPress", Toast.LENGTH_SHORT).show();
            }
            if (TextureZoomController.this.handler != null) {
                TextureZoomController.this.handler.obtainMessage(TextureZoomController.this.messageWhat, TextureZoomController.this.index, 9, TextureZoomController.this.player).sendToTarget();
            }
        }

        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        /**
         * Posts arg2 1 and reports the tap as handled only when a handler is attached.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            if (TextureZoomController.this.debug) {
                Toast.makeText(TextureZoomController.this.context, "onSingleTapUp", Toast.LENGTH_SHORT).show();
            }
            if (TextureZoomController.this.handler != null) {
                TextureZoomController.this.handler.obtainMessage(TextureZoomController.this.messageWhat, TextureZoomController.this.index, 1, TextureZoomController.this.player).sendToTarget();
                return true;
            }
            return false;
        }
    }

    public class SurfaceListener implements TextureView.SurfaceTextureListener {
        public String tag = SurfaceListener.class.getSimpleName();
        public boolean debug = false;

        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureAvailable(): " + width + "x" + height + " @ " + surface);
            }

            // Content size comes from the texture, and the player gets its surface here once the
            // texture exists.
            TextureZoomController.this.onTextureSizeChanged(surface, width, height);
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureDestroyed(): " + surface);
            }
            // Returning true tells TextureView to release the SurfaceTexture itself.
            return true;
        }

        /**
         * A new size makes the old scale and offsets meaningless, so the matrix also goes back to
         * identity.
         */
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureSizeChanged(): " + width + "x" + height + " @ " + surface);
            }

            TextureZoomController.this.onTextureSizeChanged(surface, width, height);
            TextureZoomController.this.resetTransform();
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (this.debug) {
                Log.d(this.tag, "onSurfaceTextureUpdated(): " + surface);
            }
        }
    }

    private class TouchZoomListener implements View.OnTouchListener {
        /**
         * mode says whether moves pan (drag), scale (zoom) or are ignored; moved records that a
         * drag happened at minimum scale and should be read as a swipe.
         */
        int modeNone = 0;
        int modeDrag = 1;
        int modeZoom = 2;
        int mode = this.modeNone;
        boolean moved;

        TouchZoomListener() {
        }

        /**
         * Pushes the current matrix to whichever views are set, after every touch event.
         */
        private void update() {
            if (TextureZoomController.this.textureView != null) {
                TextureZoomController.this.textureView.setTransform(TextureZoomController.this.transform);
            }
            if (TextureZoomController.this.imageView != null) {
                TextureZoomController.this.imageView.setImageMatrix(TextureZoomController.this.transform);
            }
        }

        private void midpoint(PointF point, MotionEvent e) {
            // The pinch center is the average of the first two pointers.
            point.set((e.getX(0) + e.getX(1)) / 2.0f, (e.getY(0) + e.getY(1)) / 2.0f);
        }

        private float getPinchDistance(MotionEvent e) {
            float x = e.getX(0) - e.getX(1);
            float y = e.getY(0) - e.getY(1);
            return (float) Math.sqrt((x * x) + (y * y));
        }

        /**
         * Maps the content corners through the matrix (x' = v[2] + v[0]x + v[1]y, y' = v[5] +
         * v[3]x + v[4]y) and moves the translation so the content covers the band inside the
         * offsets. A gap on the left snaps the left edge to offsetX, then a gap on the right
         * aligns the right edge, so for narrow content the right side wins. Example: view 1000
         * wide, offsets 0, content 800 at scale 1.5 (1200 wide): tx 50 becomes 0, and tx -300
         * (right edge 900) becomes 1000 - 1200 = -200.
         */
        private Matrix clampMatrix(Matrix m) {
            float[] values = new float[9];
            m.getValues(values);
            float x0y0x = (values[2] + (values[0] * 0.0f)) + (0.0f * values[1]);
            float x0y0y = (values[5] + (values[3] * 0.0f)) + (0.0f * values[4]);
            float x0y1x = (values[2] + (values[0] * 0.0f)) + (TextureZoomController.this.getContentHeight() * values[1]);
            float x0y1y = (values[5] + (values[3] * 0.0f)) + (TextureZoomController.this.getContentHeight() * values[4]);
            float x1y0x = (values[2] + (TextureZoomController.this.getContentWidth() * values[0])) + (0.0f * values[1]);
            float x1y0y = (values[5] + (TextureZoomController.this.getContentWidth() * values[3])) + (0.0f * values[4]);
            float x1y1x = (values[2] + (TextureZoomController.this.getContentWidth() * values[0])) + (TextureZoomController.this.getContentHeight() * values[1]);
            float x1y1y = (values[5] + (TextureZoomController.this.getContentWidth() * values[3])) + (TextureZoomController.this.getContentHeight() * values[4]);
            if (!(x0y0x <= TextureZoomController.this.offsetX && x0y1x <= TextureZoomController.this.offsetX)) {
                values[2] = TextureZoomController.this.offsetX;
            }
            if (!(x1y0x >= TextureZoomController.this.viewWidth - TextureZoomController.this.offsetX && x1y1x >= TextureZoomController.this.viewWidth - TextureZoomController.this.offsetX)) {
                values[2] = (TextureZoomController.this.viewWidth - TextureZoomController.this.offsetX) - (values[0] * TextureZoomController.this.getContentWidth());
            }
            if (!(x0y0y <= TextureZoomController.this.offsetY && x1y0y <= TextureZoomController.this.offsetY)) {
                values[5] = TextureZoomController.this.offsetY;
            }
            // The bottom test passes when either bottom corner reaches the edge, while the top
            // test needs both.
            if (!(x0y1y >= TextureZoomController.this.viewHeight - TextureZoomController.this.offsetY || x1y1y >= TextureZoomController.this.viewHeight - TextureZoomController.this.offsetY)) {
                values[5] = (TextureZoomController.this.viewHeight - TextureZoomController.this.offsetY) - (values[4] * TextureZoomController.this.getContentHeight());
            }
            m.setValues(values);
            return m;
        }

        private void updateMinScale() {
            // Scale that fits the whole content in the view: a 1080x608 view with 1920x1080
            // content gives min(0.5625, 0.563) = 0.5625.
            TextureZoomController.this.minScale = Math.min(TextureZoomController.this.viewWidth / TextureZoomController.this.getContentWidth(), TextureZoomController.this.viewHeight / TextureZoomController.this.getContentHeight());
        }

        private Matrix zoomMatrix(Matrix m, MotionEvent event, PointF mid) {
            // Ratio of the current finger spacing to the spacing at pinch start, applied to the
            // saved matrix around the pinch center, so each move restates the whole zoom instead
            // of adding to the last one.
            float scaleRatio = getPinchDistance(event) / TextureZoomController.this.startDistance;
            Matrix src = new Matrix();
            src.set(m);
            src.postScale(scaleRatio, scaleRatio, mid.x, mid.y);
            float[] values = new float[9];
            src.getValues(values);
            // Only the x scale is checked; zooming out past the fit scale resets to the fit scale
            // shifted by the centering offsets and skips clamping.
            if (values[0] < TextureZoomController.this.minScale) {
                src.setScale(TextureZoomController.this.minScale, TextureZoomController.this.minScale);
                src.postTranslate(TextureZoomController.this.offsetX, TextureZoomController.this.offsetY);
            } else if (!(TextureZoomController.this.viewHeight == 0.0f || TextureZoomController.this.viewWidth == 0.0f)) {
                clampMatrix(src);
            }
            return src;
        }

        private Matrix translateMatrix(Matrix m, MotionEvent event, PointF start) {
            Matrix ret = new Matrix();
            ret.set(m);
            // Total displacement since the gesture start, applied to the saved matrix rather than
            // to the last frame.
            ret.postTranslate(event.getX() - start.x, event.getY() - start.y);
            if (!(TextureZoomController.this.viewHeight == 0.0f || TextureZoomController.this.viewWidth == 0.0f)) {
                clampMatrix(ret);
            }
            return ret;
        }

        /**
         * True at or below the fit scale, when there is nothing to pan.
         */
        private boolean isAtMinScale() {
            float[] values = new float[9];
            TextureZoomController.this.transform.getValues(values);
            return values[0] <= TextureZoomController.this.minScale;
        }

        public boolean onTouch(View v, MotionEvent e) {
            // The detector sees every event first, so taps and long presses are found alongside
            // pan and zoom.
            TextureZoomController.this.gestureDetector.onTouchEvent(e);
            switch (e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.mode = this.modeDrag;
                    updateMinScale();
                    TextureZoomController.this.savedTransform.set(TextureZoomController.this.transform);
                    TextureZoomController.this.midPoint.set(e.getX(), e.getY());
                    TextureZoomController.this.startPoint.set(TextureZoomController.this.midPoint);
                    break;
                // Lifting an extra finger ends zooming without resuming the drag, so the remaining
                // finger does nothing until a new touch begins.
                case MotionEvent.ACTION_POINTER_UP /*6*/:
                    this.mode = this.modeNone;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN /*5*/:
                    this.mode = this.modeZoom;
                    // savedTransform is captured again so the zoom starts from the matrix left by
                    // any earlier drag.
                    TextureZoomController.this.startPoint.set(e.getX(), e.getY());
                    TextureZoomController.this.savedTransform.set(TextureZoomController.this.transform);
                    TextureZoomController.this.startDistance = getPinchDistance(e);
                    midpoint(TextureZoomController.this.midPoint, e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.mode == this.modeDrag) {
                        // At fit scale a drag does not pan; it only marks the gesture as a
                        // possible swipe.
                        if (isAtMinScale()) {
                            this.moved = true;
                            break;
                        }
                        // A pan move clears the flag, so a swipe fires only if the last move
                        // happened at fit scale.
                        this.moved = false;
                        TextureZoomController.this.transform.set(translateMatrix(TextureZoomController.this.savedTransform, e, TextureZoomController.this.startPoint));
                    } else if (this.modeZoom == this.mode) {
                        this.moved = false;
                        TextureZoomController.this.transform.set(zoomMatrix(TextureZoomController.this.savedTransform, e, TextureZoomController.this.midPoint));
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.mode == this.modeDrag && this.moved) {
                        this.mode = this.modeNone;
                        // Swipes are handled when no player is set or when its capabilities enable
                        // them.
                        if (TextureZoomController.this.player == null || TextureZoomController.this.player.getCapabilities().isSwipeEnabled()) {
                            handleSwipe(e);
                        }
                    }
                    break;
            }
            update();
            // Consuming every event keeps the whole gesture stream coming to this listener.
            return true;
        }

        /**
         * Turns a finished drag into a horizontal and a vertical direction with step counts.
         *
         * @param e [MotionEvent]
         */
        private void handleSwipe(MotionEvent e) {
            // Horizontal and vertical are judged separately, each against a 100-pixel threshold on
            // the drag from startPoint, with -1 meaning no move on that axis. A finger moved right
            // gives 3 and left gives 4; down gives 1 and up gives 2.
            final float MOTION_THRESHOLD = 100;

            float offsetX = TextureZoomController.this.startPoint.x - e.getX();
            float offsetY = TextureZoomController.this.startPoint.y - e.getY();
            try {
                int xDir = -1;
                if (Math.abs(offsetX) > MOTION_THRESHOLD) {
                    xDir = (offsetX < 0 ? 3 : 4);
                }

                int yDir = -1;
                if (Math.abs(offsetY) > MOTION_THRESHOLD) {
                    yDir = (offsetY < 0 ? 1 : 2);
                }

                // Step counts divide the drag into sixteenths of the content width and fifths of
                // its height, cut to whole numbers: with content 1920 wide, a 300-pixel drag is
                // 300 / 120 = 2.5, so 2 steps.
                final float sensitivity = 16;
                float dxDistance = (TextureZoomController.this.startPoint.x - e.getX()) / (TextureZoomController.this.getContentWidth() / sensitivity);
                float dyDistance = (TextureZoomController.this.startPoint.y - e.getY()) / (TextureZoomController.this.getContentHeight() / 5);
                int xDistance = (int) Math.abs(dxDistance);
                int yDistance = (int) Math.abs(dyDistance);

                // notifySwipe skips any axis whose direction is -1, so only axes past the
                // threshold reach the player.
                TextureZoomController.this.notifySwipe(xDir, xDistance, yDir, yDistance);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    TextureZoomController(Context con) {
        this.context = con;
        // The gesture listener reads this controller's fields when events arrive, so a handler,
        // index and player set later by attach still apply.
        this.gestureDetector = new GestureDetector(this.context, new GestureListener());
    }

    private float getContentHeight() {
        return this.contentHeight;
    }

    private float getContentWidth() {
        return this.contentWidth;
    }

    /**
     * Back to identity scale with no translation; only the TextureView is updated.
     */
    private void resetTransform() {
        this.minScale = 1.0f;
        this.midPoint.set(0.0f, 0.0f);
        this.transform.setScale(1.0f, 1.0f);
        this.transform.postTranslate(0.0f, 0.0f);
        if (this.textureView != null) {
            this.textureView.setTransform(this.transform);
        }
    }

    /**
     * Each call installs new surface and touch listeners, replacing the earlier ones on that view.
     */
    void attach(TextureView view, CameraDevice player, int index) {
        view.setLongClickable(true);
        this.index = index;
        this.player = player;
        this.textureView = view;
        this.textureView.setSurfaceTextureListener(new SurfaceListener());
        this.textureView.setOnTouchListener(new TouchZoomListener());
    }

    void attachWithHandler(TextureView view, CameraDevice player, Handler handler, int what, int index) {
        this.handler = handler;
        this.messageWhat = what;
        attach(view, player, index);
    }

    /**
     * Only the touch listener is removed; the surface listener stays, but with player null it no
     * longer hands out surfaces.
     */
    void detach() {
        if (this.textureView != null) {
            this.textureView.setOnTouchListener(null);
        }
        if (this.player != null) {
            this.player = null;
        }
    }

    /**
     * Reads the sizes from the MeasureSpecs. With an image view it also fits and centers the
     * content: a 1000x1000 view with 2000x1000 content gives scale 0.5, offsetX 0 and offsetY
     * (1000 - 500) / 2 = 250.
     */
    void onSizeMeasured(int widthMS, int heightMS) {
        this.viewWidth = (float) View.MeasureSpec.getSize(widthMS);
        this.viewHeight = (float) View.MeasureSpec.getSize(heightMS);
        if (this.imageView == null) {
            return;
        }

        float scale = Math.min(this.viewWidth / getContentWidth(), this.viewHeight / getContentHeight());
        this.transform.setScale(scale, scale);
        this.offsetY = this.viewHeight - (getContentHeight() * scale);
        this.offsetX = this.viewWidth - (getContentWidth() * scale);
        this.offsetY /= 2.0f;
        this.offsetX /= 2.0f;
        this.transform.postTranslate(this.offsetX, this.offsetY);
        this.imageView.setImageMatrix(this.transform);
    }

    private void setContentSize(float width, float height) {
        this.contentWidth = width;
        this.contentHeight = height;
    }

    private void onTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        setContentSize((float) width, (float) height);

        if (this.textureView != null && this.player != null) {
            // A new Surface wraps the texture on each available or size-change callback and is
            // passed with its pixel size.
            this.player.setSurface(new Surface(surface), width, height);
        }
    }

    private void notifySwipe(int xDirection, int xDistance, int yDirection, int yDistance) {
        // While busy, later swipes are dropped, not queued.
        if (this.busy) {
            return;
        }

        this.busy = true;
        if (this.player != null) {
            // swiping stays true for the 200 ms window and is cleared by the delayed task.
            this.player.swiping = true;
            if (xDirection != -1) {
                player.swipe(xDirection, xDistance);
            }
            if (yDirection != -1) {
                player.swipe(yDirection, yDistance);
            }
        }

        // new Handler() binds to the calling thread's Looper, which here is the UI thread running
        // the touch listener.
        new Handler().postDelayed(() -> {
            busy = false;
            if (player != null) {
                player.swiping = false;
            }
        }, 200);
    }

}
