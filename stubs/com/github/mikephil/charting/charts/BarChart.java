/*
 * Stand-in for MPAndroidChart 3.1's BarChart (not on Maven Central). It draws the grouped bars, reports
 * a tapped bar to the value-selected listener and a pinch to the gesture listener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Unlike MPAndroidChart's BarChart, this draws only the bars, with no axes, labels, values or
 * highlight, and it never zooms or pans. A pinch only reaches the gesture listener's onChartScale,
 * and with a null MotionEvent where the library passes the event.
 */
public class BarChart extends View {
    /** The library's utils.ViewPortHandler, nested here: only the maximum x zoom is set. */
    public static class ViewPortHandler {
        public float maxScaleX = Float.MAX_VALUE;
        public void setMaximumScaleX(float s) { maxScaleX = s; }
    }

    private BarData data;
    private final XAxis xAxis = new XAxis(), left = new XAxis(), right = new XAxis(), description = new XAxis();
    private final ViewPortHandler viewPort = new ViewPortHandler();
    private OnChartValueSelectedListener selectedListener;
    private OnChartGestureListener gestureListener;
    private final Paint paint = new Paint();
    private final ScaleGestureDetector scaler;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (gestureListener != null) gestureListener.onChartScale(null, d.getScaleFactor(), 1f);
                return true;
            }
        });
    }

    public BarData getData() { return data; }
    public BarData getBarData() { return data; }
    public void setData(BarData d) { data = d; invalidate(); }
    public XAxis getXAxis() { return xAxis; }
    public XAxis getAxisLeft() { return left; }
    public XAxis getAxisRight() { return right; }
    public XAxis getDescription() { return description; }
    public ViewPortHandler getViewPortHandler() { return viewPort; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { selectedListener = l; }
    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }
    /**
     * These setters ignore their argument here. The library's change pinch zoom, bar shadows, the
     * grid background, y scaling and double-tap zoom.
     */
    public void setPinchZoom(boolean on) { }
    public void setDrawBarShadow(boolean on) { }
    public void setDrawGridBackground(boolean on) { }
    public void setScaleYEnabled(boolean on) { }
    public void setDoubleTapToZoomEnabled(boolean on) { }
    public void notifyDataSetChanged() { invalidate(); }

    /** Bar j of group g moves to its place in the group. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        BarData bars = getBarData();
        float width = bars.barWidth, group = bars.getGroupWidth(groupSpace, barSpace);
        for (int s = 0; s < bars.getDataSetCount(); s++) {
            int g = 0;
            for (BarEntry bar : bars.getDataSetByIndex(s).entries())
                bar.x = fromX + g++ * group + groupSpace / 2 + s * (width + barSpace) + (width + barSpace) / 2;
        }
    }

    private float toPx(float x) { return (x - xAxis.min) / Math.max(xAxis.max - xAxis.min, 1e-3f) * getWidth(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float max = 1f;
        for (IBarDataSet set : data.getDataSets()) for (BarEntry bar : set.entries()) max = Math.max(max, bar.y);
        float half = data.barWidth / 2;
        for (IBarDataSet set : data.getDataSets()) {
            paint.setColor(set.color());
            for (BarEntry bar : set.entries())
                canvas.drawRect(toPx(bar.x - half), getHeight() * (1 - bar.y / max), toPx(bar.x + half), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaler.onTouchEvent(ev);
        if (ev.getAction() != MotionEvent.ACTION_UP || data == null || selectedListener == null) return true;
        float half = data.barWidth / 2;
        for (int s = 0; s < data.getDataSetCount(); s++)
            for (BarEntry bar : data.getDataSetByIndex(s).entries())
                if (ev.getX() >= toPx(bar.x - half) && ev.getX() <= toPx(bar.x + half)) {
                    selectedListener.onValueSelected(bar, new Highlight(bar.x, bar.y, s));
                    return true;
                }
        selectedListener.onNothingSelected();
        return true;
    }
}
