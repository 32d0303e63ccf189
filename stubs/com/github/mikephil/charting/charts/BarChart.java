/*
 * Stand-in for MPAndroidChart 3.1's BarChart (not on Maven Central), with the real and the obfuscated
 * member names the app calls. It draws the grouped bars, reports a tapped bar to the value-selected
 * listener and a pinch to the gesture listener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import e.c.a.a.d.c_2;
import e.c.a.a.d.h_2;
import e.c.a.a.g.b.a;

public class BarChart extends View {
    /** ViewPortHandler: only the maximum x zoom is set. */
    public static class ViewPort {
        public float maxScaleX = Float.MAX_VALUE;
        /** setMaximumScaleX */
        public void i(float s) { maxScaleX = s; }
    }

    private h_2<a> data;
    private final e.c.a.a.c.a xAxis = new e.c.a.a.c.a(), left = new e.c.a.a.c.a(), right = new e.c.a.a.c.a(), description = new e.c.a.a.c.a();
    private final ViewPort viewPort = new ViewPort();
    private e.c.a.a.h.d_2 selectedListener;
    private e.c.a.a.h.c_2 gestureListener;
    private final Paint paint = new Paint();
    private final ScaleGestureDetector scaler;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (gestureListener != null) gestureListener.a(null, d.getScaleFactor(), 1f);
                return true;
            }
        });
    }

    public h_2<a> getData() { return data; }
    public e.c.a.a.d.a getBarData() { return (e.c.a.a.d.a) data; }
    @SuppressWarnings("unchecked")
    public void setData(h_2<? extends a> d) { data = (h_2<a>) d; invalidate(); }
    public e.c.a.a.c.a getXAxis() { return xAxis; }
    public e.c.a.a.c.a getAxisLeft() { return left; }
    public e.c.a.a.c.a getAxisRight() { return right; }
    public e.c.a.a.c.a getDescription() { return description; }
    public ViewPort getViewPortHandler() { return viewPort; }
    public void setOnChartValueSelectedListener(e.c.a.a.h.d_2 l) { selectedListener = l; }
    public void setOnChartGestureListener(e.c.a.a.h.c_2 l) { gestureListener = l; }
    public void setPinchZoom(boolean on) { }
    public void setDrawBarShadow(boolean on) { }
    public void setDrawGridBackground(boolean on) { }
    public void setScaleYEnabled(boolean on) { }
    public void setDoubleTapToZoomEnabled(boolean on) { }
    /** notifyDataSetChanged */
    public void l() { invalidate(); }

    /** groupBars(fromX, groupSpace, barSpace): bar j of group g moves to its place in the group. */
    public void a(float fromX, float groupSpace, float barSpace) {
        e.c.a.a.d.a bars = getBarData();
        float width = bars.barWidth, group = bars.b(groupSpace, barSpace);
        for (int s = 0; s < bars.b(); s++) {
            int g = 0;
            for (c_2 bar : bars.a(s).entries())
                bar.x = fromX + g++ * group + groupSpace / 2 + s * (width + barSpace) + (width + barSpace) / 2;
        }
    }

    private float toPx(float x) { return (x - xAxis.min) / Math.max(xAxis.max - xAxis.min, 1e-3f) * getWidth(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float max = 1f;
        for (a set : data.sets()) for (c_2 bar : set.entries()) max = Math.max(max, bar.y);
        float half = ((e.c.a.a.d.a) data).barWidth / 2;
        for (a set : data.sets()) {
            paint.setColor(set.color());
            for (c_2 bar : set.entries())
                canvas.drawRect(toPx(bar.x - half), getHeight() * (1 - bar.y / max), toPx(bar.x + half), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaler.onTouchEvent(ev);
        if (ev.getAction() != MotionEvent.ACTION_UP || data == null || selectedListener == null) return true;
        float half = ((e.c.a.a.d.a) data).barWidth / 2;
        for (int s = 0; s < data.b(); s++)
            for (c_2 bar : data.a(s).entries())
                if (ev.getX() >= toPx(bar.x - half) && ev.getX() <= toPx(bar.x + half)) {
                    selectedListener.a(bar, new e.c.a.a.f.c_2(bar.x, bar.y, s));
                    return true;
                }
        selectedListener.a();
        return true;
    }
}
