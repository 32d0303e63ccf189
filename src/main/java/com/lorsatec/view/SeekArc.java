/*
 * Draws a full track ring with a rounded arc over it whose sweep is progress/max of 360 degrees,
 * fitted as a square inside the view. Every change goes through updateProgress, which clamps the
 * value, tells the listener whether a touch caused it and redraws. progressAt turns a touch point
 * into a value, and the down and up events bracket a drag with start and stop calls.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular seek bar: the ring starts at 12 o'clock and runs clockwise, progress 0..max fills it,
 * and touching the ring moves the thumb to the touched angle.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * setMax keeps this at 1 or more, so the divisions in onDraw and progressAt never see zero.
     */
    private int max = 100;
    private int progress = 0;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(width);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(width);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFFFFDF3F);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        // Re-applies progress to the new range: with progress 80, setMax(50) leaves 50 and tells
        // the listener fromUser false.
        this.max = Math.max(1, max);
        setProgress(progress);
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            // Fires on every update, even when the clamped value is unchanged, as during a drag
            // that stays on one step.
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        // Inset by one stroke width on each side so the stroke fits: a 200x300 view with a 6 px
        // stroke gives a 188 px square at left 6, top 56.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        arcRect.set(left, top, left + size, top + size);
        canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        // Canvas angles start at 3 o'clock, so -90 starts the arc at 12 o'clock; progress 25 of
        // 100 sweeps 90 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / max, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); // a scrolling page leaves the drag here
                if (listener != null) listener.onStartTrackingTouch(this);
                updateProgress(progressAt(event.getX(), event.getY()), true);
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Consumes every event, so the view keeps receiving the move and up events of the gesture
        // it started.
        return true;
    }

    /**
     * The angle from 12 o'clock, clockwise, as a share of max: on a ring of max 9, the 3 o'clock
     * point (90 degrees) gives round(9 * 90 / 360) = 2.
     */
    private int progressAt(float x, float y) {
        // Passing the horizontal offset as atan2's first argument and the upward distance as the
        // second measures clockwise from 12 o'clock: right of centre gives 90, below gives 180 and
        // left gives -90.
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        // Negative angles wrap, so -90 becomes 270; a point just left of 12 o'clock rounds to max
        // and a point just right of it rounds to 0.
        if (angle < 0) angle += 360;
        return (int) Math.round(max * angle / 360);
    }
}
