/*
 * Draws progress as a ring: first a full circle in the background colour, then an arc in the
 * foreground colour that sweeps clockwise from the top by the share progress/maxProgress, with an
 * optional centred percentage label. Only setProgress and setProgressNotInUiThread request a
 * redraw, so the colour, maximum and label setters take effect on the next draw.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private int maxProgress = 100;
    private int progress = 0;
    private int color = Color.BLACK;
    private int backgroundColor = Color.LTGRAY;
    private boolean percentageVisible = false;

    /**
     * Reused on every draw so that onDraw does not allocate.
     */
    RectF rect = new RectF();
    Paint paint = new Paint();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = this.getWidth();
        int h = this.getHeight();
        // Uses the smaller side so the ring stays circular, anchored at the top-left corner rather
        // than centred.
        if (w != h) {
            w = Math.min(w, h);
            h = w;
        }

        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        canvas.drawColor(Color.TRANSPARENT);

        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);

        // Half the stroke width of 6, so the stroke, which straddles the oval's edge, stays inside
        // the square.
        int padding = 3;
        rect.left = rect.top = padding;
        rect.right = w - padding;
        rect.bottom = h - padding;

        canvas.drawArc(rect, -90, 360, false, paint);
        paint.setColor(color);
        // Float division, so progress 25 of 100 gives 90 degrees. A maxProgress of 0 gives an
        // infinite or NaN angle instead of throwing.
        float angle = (float)this.progress / this.maxProgress * 360f;
        canvas.drawArc(rect, -90, angle, false, paint);

        paint.setStrokeWidth(1);
        // With the label hidden the text is empty, so drawText draws nothing.
        String text = this.percentageVisible ? this.progress + "%" : "";
        int textHeight = h / 4;
        paint.setTextSize(textHeight);
        int textWidth = (int)paint.measureText(text, 0, text.length());
        paint.setStyle(Paint.Style.FILL);
        // Centres the text horizontally, and adding half the text size to the middle puts the
        // baseline low enough that the digits sit roughly centred vertically.
        canvas.drawText(text, w / 2 - textWidth / 2, h / 2 + textHeight / 2, paint);
    }

    public void setColor(int c) {
        this.color = c;
    }

    public void setMaxProgress(int p) {
        this.maxProgress = p;
    }

    public void setPercentageVisibled(boolean b) {
        this.percentageVisible = b;
    }

    public void setProgress(int p) {
        this.progress = p;
        this.invalidate();
    }

    /**
     * postInvalidate may be called from any thread, whereas invalidate in setProgress must run on
     * the UI thread.
     */
    public void setProgressNotInUiThread(int k) {
        this.progress = k;
        this.postInvalidate();
    }

    public void setbackgroundColor(int c) {
        this.backgroundColor = c;
    }
}
