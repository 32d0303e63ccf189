/*
 * Draws a circular progress ring: a full grey track, and over it a red arc that sweeps angle
 * degrees clockwise from the top, both stroked with the same width. onSizeChanged and
 * setStrokeWidth work out the square, centred arc bounds that onDraw uses.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private int strokeWidth=40;
    /**
     * Sweep of the foreground arc in degrees; 360 closes the ring.
     */
    private float angle;
    private RectF arcRect;
    private int viewWidth,viewHeight ;



    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        foregroundPaint=new Paint();
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setColor(Color.RED);

        backgroundPaint=new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(Color.GRAY);
        angle=280;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        // Only stores the value; the new arc shows on the next draw pass.
        this.angle = angle;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Overrides View behaviour to recolor the track ring instead of the view background.
        this.backgroundPaint.setColor(backgroundColor);

    }

    public void setColor(int color) {
        this.foregroundPaint.setColor(color);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;

        // Uses the size saved by the last onSizeChanged, so the bounds match the current layout.
        int radius = (Math.min(viewWidth, viewHeight)) / 2 ;
        final int adjustedStrokeWidth = this.strokeWidth / 2;
        final int diameter = radius * 2;
        int xMargin = (viewWidth - diameter) / 2;
        int yMargin = (viewHeight - diameter) / 2;

        // Each side is inset by half the stroke so the ring stays inside the view; for 200 by 300
        // with stroke 40, the bounds are (20, 70, 180, 230).
        arcRect = new RectF(adjustedStrokeWidth+ xMargin,
                adjustedStrokeWidth + yMargin,
                diameter + xMargin - adjustedStrokeWidth,
                diameter + yMargin - adjustedStrokeWidth);

        this.backgroundPaint.setStrokeWidth((float)strokeWidth);
        this.foregroundPaint.setStrokeWidth((float)strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Angle 270 is the top of the circle, because Canvas angles start at three o'clock and run
        // clockwise.
        canvas.drawArc(arcRect,270, 360,false,backgroundPaint);
        canvas.drawArc(arcRect,270, angle,false,foregroundPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        int radius = (Math.min(w, h)) / 2 ;
        final int adjustedStrokeWidth = strokeWidth / 2;
        final int diameter = radius * 2;
        int xMargin = (w - diameter) / 2;
        int yMargin = (h - diameter) / 2;

        arcRect = new RectF(adjustedStrokeWidth+ xMargin,
                adjustedStrokeWidth + yMargin,
                xMargin + diameter - adjustedStrokeWidth,
                yMargin + diameter - adjustedStrokeWidth);

        this.viewWidth = w;
        this.viewHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
