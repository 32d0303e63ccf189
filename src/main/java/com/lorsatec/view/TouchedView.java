/*
 * Shows camera frames in a pannable, pinch-zoomable image view and turns one-finger swipes into
 * pan/tilt commands for an attached CameraDevice. Frames arrive through the image callback, are
 * posted to a Handler, and are copied into a bitmap that the view displays; that bitmap is rebuilt
 * when the frame size changes. A touch listener runs a small mode machine (none, drag, zoom). It
 * edits imageMatrix relative to savedMatrix snapshots and clamps the result to the padding
 * computed in onMeasure. When the image is at its fitted scale, a swipe becomes PT commands,
 * throttled by a 200 ms lock.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.camera.CameraDevice;
import app.camera.ImageCallback;

public class TouchedView extends AppCompatImageView implements GestureDetector.OnGestureListener, ImageCallback {

    /**
     * canDrag stays true only while the image is at its fitted minimum scale, so that finger-up
     * counts as a swipe; ptLocked drops new PT commands until the unlock timer fires.
     */
    private boolean canDrag = true, ptLocked = false;
    private Matrix imageMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    private Bitmap lastFrame = null;

    private int touchMode = 0; // 0-無, 1-拖曳, 2-縮放
    //縮放
    PointF midPoint = new PointF(); //縮放基準點
    PointF downPoint = new PointF(); //點擊座標
    private float minScale; //最小縮放值
    private float imageWidth; /* 圖片之寬 */
    private float imageHeight; /* 圖片之高 */
    private float paddingY, paddingX; // 圖片邊緣往兩側延伸
    private float viewWidth, viewHeight; // view 長寬
    private float pinchStartDistance; // 手指距離
    private GestureDetector gestureDetector;
    /**
     * The bitmap set on the view; each frame is drawn into it through canvas, so frames of an
     * unchanged size reuse it.
     */
    private Bitmap canvasBitmap;
    private Canvas canvas;

    private CameraDevice controller;


    /**
     * Null until the first frame has been handled, and while it is null the touch listener ignores
     * all touches.
     */
    public synchronized Bitmap getLastFrame() {
        return lastFrame;
    }

    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
     * view, and bitmap and view updates happen there.
     */
    private Handler frameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bitmap frame = msg.getData().getParcelable("image");
            // A message without an image leaves the current picture untouched.
            if (frame == null) {
                return false;
            }
            lastFrame = frame;
            // First frame, or first after detachController cleared both fields: allocate a bitmap
            // of the same size and config and make it the view's image.
            if (canvas == null && canvasBitmap == null) {
                canvasBitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), frame.getConfig());
                canvas = new Canvas(canvasBitmap);
                setImageBitmap(canvasBitmap);
            } else if (imageWidth != frame.getWidth() || imageHeight != frame.getHeight()) {
                canvasBitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), frame.getConfig());
                canvas = new Canvas(canvasBitmap);
                try {
                    setImageBitmap(canvasBitmap);
                } catch (Exception e) {
                    Log.e("TouchedView", "handler, setImageBitmap exception:" + e.toString());
                }
            }
            // The canvas has the frame's size, so drawing at the origin overwrites the whole
            // previous frame.
            canvas.drawBitmap(frame, 0, 0, new Paint());
            invalidate();
            return true;
        }
    });

    private ScaleGestureDetector scaleDetector;

    public TouchedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // With quick scale off, only a two-finger pinch makes the detector start scaling and
        // switch touchMode to zoom.
        scaleDetector.setQuickScaleEnabled(false);
        imageMatrix.setTranslate(1f, 1f);
        setImageMatrix(imageMatrix);
        // MATRIX scale type makes the view draw through imageMatrix, which all gesture code edits;
        // onMeasure replaces the initial translation with a fitted scale.
        setScaleType(ImageView.ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, this);
        setLongClickable(true);

        this.setOnTouchListener(new OnTouchListener() {

            // Turns the net movement since ACTION_DOWN into PT commands. A direction is set only
            // past 100 px: positive dx (finger moved left) gives 4 and negative gives 3, positive
            // dy (moved up) gives 2 and negative gives 1. The step is the movement in sixteenths
            // of the width or fifths of the height, truncated. For example, a 350 px drag to the
            // left on a 1600 px wide view gives direction 4 with step 350/100 = 3.
            private void handleSwipe(MotionEvent event) {
                float upDwonX = downPoint.x - event.getX();
                float upDwonY = downPoint.y - event.getY();
                try {
                    int direction1 = -1;
                    int direction2 = -1;
                    if (Math.abs(upDwonX) > 100) {
                        direction1 = (upDwonX < 0 ? 3 : 4);
                    }
                    if (Math.abs(upDwonY) > 100) {
                        direction2 = (upDwonY < 0 ? 1 : 2);
                    }
                    float rate1 = (downPoint.x - event.getX()) / (getWidth() / 16f);
                    float rate2 = (downPoint.y - event.getY()) / (getHeight() / 5f);
                    int absrate1 = (int) Math.abs(rate1);
                    int absrate2 = (int) Math.abs(rate2);
                    sendPtCommand(direction1, absrate1, direction2, absrate2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public boolean onTouch(View v, MotionEvent event) {
                // Until a frame has arrived, touches are not consumed and no gesture state
                // changes.
                if (lastFrame == null) {
                    return false;
                }
                // Both detectors see every event before the switch runs, so ScaleListener can
                // already have set zoom mode.
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // Each gesture starts in drag mode from a snapshot of the matrix; moves are
                    // computed from savedMatrix and downPoint rather than added up event by event.
                    case MotionEvent.ACTION_DOWN:
                        touchMode = 1;
                        updateMinScale();
                        savedMatrix.set(imageMatrix);
                        midPoint.set(event.getX(), event.getY());
                        downPoint.set(midPoint);
                        break;
                    // Lifting one of two fingers ends zoom, and the remaining finger does nothing
                    // until the next ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                    // A swipe is sent only if the gesture stayed in drag mode with canDrag still
                    // true, and the controller is absent or reports ready; without a controller,
                    // sendPtCommand sends nothing.
                    case MotionEvent.ACTION_UP:
                        //推移
                        if (touchMode == 1 && canDrag) {
                            touchMode = 0;
                            if (controller == null || controller.getCapabilities().isReady()) {
                                handleSwipe(event);
                            }
                        }
                        break;
                    // A second finger switches to zoom, blocks swipes, and records the starting
                    // pinch distance and midpoint that zoomMatrix scales against.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchMode = 2;
                        canDrag = false;
                        downPoint.set(event.getX(), event.getY());
                        savedMatrix.set(imageMatrix);
                        pinchStartDistance = pinchDistance(event);
                        computeMidpoint(midPoint, event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //推移
                        if (touchMode == 1) {
                            // At the fitted scale the drag is kept as a possible swipe instead of
                            // panning; when zoomed in, it pans the image and cancels the swipe.
                            if (isAtMinScale()) {
                                canDrag = true;
                            } else {
                                canDrag = false;
                                imageMatrix.set(translateMatrix(savedMatrix, event, downPoint));
                            }
                            //縮放
                        } else if (touchMode == 2) {
                            canDrag = false;
                            imageMatrix.set(zoomMatrix(savedMatrix, event, midPoint));
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // The matrix is reapplied after every event, changed or not.
                setImageMatrix(imageMatrix);
                return true;
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fits the whole image inside the view and centres it: scale is the smaller of the two
        // ratios, and padding is half the space left over. For example, a 640x480 image in a
        // 1280x720 view gives scale 1.5, an image of 960x720, paddingX 160 and paddingY 0. Each
        // measure pass resets any zoom or pan.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        paddingY = (float) viewHeight - scale * imageHeight;
        paddingX = viewWidth - scale * imageWidth;
        paddingY = paddingY / 2f;
        paddingX = paddingX / 2f;
        imageMatrix.postTranslate(paddingX, paddingY);
        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Records the bitmap's size for onMeasure and for the frame handler's size check; bm must
        // be non-null.
        super.setImageBitmap(bm);
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
    }

    private boolean isAtMinScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);//Get the currently used Matrix value
        // Only the x scale is read; in this class scaling is always applied equally to x and y.
        return values[Matrix.MSCALE_X] <= minScale;
    }

    private void updateMinScale() {
        if (canvasBitmap == null) {
            minScale = 1;
        } else {
            // The scale at which the frame fits the view, refreshed on each ACTION_DOWN so it
            // follows changes in view or frame size.
            minScale = Math.min(viewWidth / (float) canvasBitmap.getWidth(), viewHeight / (float) canvasBitmap.getHeight());
        }
    }

    /**
     * Only marks zoom mode when the detector recognises a scale gesture; the scaling itself comes
     * from zoomMatrix.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }

    private Matrix zoomMatrix(Matrix matrix, MotionEvent event, PointF midPoint) {
        // Current finger distance over the starting distance: fingers that move from 200 to 300 px
        // apart give 1.5 times the saved scale, applied about the pinch midpoint.
        float scale = pinchDistance(event) / pinchStartDistance;
        Matrix newMatrix = new Matrix();
        newMatrix.set(matrix);
        newMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
        float values[] = new float[9];
        newMatrix.getValues(values);
        // Below the fitted scale, the result snaps back to the centred fitted matrix instead of
        // being clamped.
        if (values[Matrix.MSCALE_X] < minScale) {
            newMatrix.setScale(minScale, minScale);
            newMatrix.postTranslate(paddingX, paddingY);
            return newMatrix;
        }
        if (viewHeight == 0 || viewWidth == 0) {
            return newMatrix;
        }
        return clampMatrix(newMatrix);
    }

    public void attachController(CameraDevice controller, int index) {
        // Registers for frames, which then arrive through onImageLoaded.
        controller.addImageCallback(this);
        this.controller = controller;
    }

    public void detachController() {
        if (this.controller != null) {
            this.controller.removeImageCallback(this);
            this.controller = null;
            // Clearing canvas and canvasBitmap makes the next frame allocate a fresh bitmap.
            this.canvas = null;
            this.canvasBitmap = null;
        }

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return performClick(); // the touch listener consumes every event, so a tap is the view's click
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private void sendPtCommand(int direction1, int rate1, int direction2, int rate2) {
        Log.d("TouchedView", "sendIOCtrl_PTAction, cmdX:" + direction1 + " step:" + rate1 + " cmdY:" + direction2 + " step:" + rate2);
        // Once a command has been sent, further calls are dropped until the 200 ms timer clears
        // the lock; the lock is taken even when no controller is attached.
        if (ptLocked) {
            Log.e("lock PT", "PT is lock");
            return;
        }
        ptLocked = true;
        if (controller != null) {
            // ptBusy on the controller stays set for the same 200 ms window.
            controller.ptBusy = true;
            if (direction1 != -1) {
                controller.sendPtAction(direction1, rate1);
            }
            if (direction2 != -1) {
                controller.sendPtAction(direction2, rate2);
            }
        }
        long unLockTime = 200L;
        // A single 200 ms interval with an empty onTick, so onFinish fires once, on the thread
        // that started the timer.
        new CountDownTimer(unLockTime, unLockTime) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                ptLocked = false;
                if (controller != null) {
                    Log.e("lock PT", "PT is unlock");
                    controller.ptBusy = false;
                }
            }
        }.start();
    }

    private Matrix translateMatrix(Matrix matrix, MotionEvent event, PointF startPoint) {
        Matrix newMatrix = new Matrix();
        newMatrix.set(matrix);
        // Offsets the saved matrix by the finger's total movement since the down point; clamping
        // waits until the view has been measured.
        newMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
        if (viewHeight == 0 || viewWidth == 0) {
            return newMatrix;
        }
        return clampMatrix(newMatrix);
    }

    // keeps the image edges from moving inside the view's padding
    private Matrix clampMatrix(Matrix matrix) {
        // Maps the bitmap's corners through the matrix: top1, right1, top2 and right2 are the x of
        // the top-left, top-right, bottom-left and bottom-right corners, and left1, buttom1, left2
        // and buttom2 are their y. A left edge right of paddingX is pulled back to it; a right
        // edge short of viewWidth - paddingX is pushed out, and that check runs second, so it
        // wins. For example, at scale 3 with paddingX 160, a translation of 200 is reset to 160.
        if (canvasBitmap != null) {
            float[] f = new float[9];
            matrix.getValues(f);
            float top1, left1, right1, buttom1, top2, left2, right2, buttom2;
            top1 = f[0] * 0 + f[1] * 0 + f[2];
            left1 = f[3] * 0 + f[4] * 0 + f[5];
            right1 = f[0] * canvasBitmap.getWidth() + f[1] * 0 + f[2];
            buttom1 = f[3] * canvasBitmap.getWidth() + f[4] * 0 + f[5];
            top2 = f[0] * 0 + f[1] * canvasBitmap.getHeight() + f[2];
            left2 = f[3] * 0 + f[4] * canvasBitmap.getHeight() + f[5];
            right2 = f[0] * canvasBitmap.getWidth() + f[1] * canvasBitmap.getHeight() + f[2];
            buttom2 = f[3] * canvasBitmap.getWidth() + f[4] * canvasBitmap.getHeight() + f[5];
            if (top1 > paddingX || top2 > paddingX) {
                f[2] = paddingX;
            }
            if (right1 < viewWidth - paddingX || right2 < viewWidth - paddingX) {
                f[2] = viewWidth - paddingX - f[0] * canvasBitmap.getWidth();
            }
            if (left1 > paddingY || buttom1 > paddingY) {
                f[5] = paddingY;
            }
            // The bottom is moved only when both lower corners sit above viewHeight - paddingY,
            // which sets the top to viewHeight - paddingY - scaledHeight.
            if (left2 < viewHeight - paddingY && buttom2 < viewHeight - paddingY) {
                f[5] = viewHeight - paddingY - f[4] * canvasBitmap.getHeight();
            }
            matrix.setValues(f);
        }
        return matrix;
    }

    private float pinchDistance(MotionEvent event) {
        // Uses pointers 0 and 1, so the event must carry at least two.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // The result is written into the given point rather than returned.
        point.set(x / 2, y / 2);
    }

    @Override
    public void onImageLoaded(Bitmap bmp, Object obj) {
        // Wraps each frame under the key "image" in a Message, so frameHandler draws it on its own
        // thread whichever thread delivers the frame.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putParcelable("image", bmp);
        msg.setData(data);
        frameHandler.sendMessage(msg);
    }

    @Override
    public void onProgress(int i, Object obj, int i2, int i3) {
    }

    @Override
    public void onError(int i, Object obj, int i2, int i3) {
    }


}
