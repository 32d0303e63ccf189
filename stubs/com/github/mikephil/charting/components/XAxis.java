/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): XAxis. The stand-in's BarChart also returns it from getDescription/getAxisLeft/getAxisRight (the library's Description and YAxis), where only setEnabled is called. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis {
    public boolean enabled = true, centerLabels;
    public float granularity = 1f, min, max;
    public ValueFormatter formatter;

    public void setEnabled(boolean on) { enabled = on; }
    public void setGranularity(float g) { granularity = g; }
    public void setCenterAxisLabels(boolean center) { centerLabels = center; }
    public void setValueFormatter(ValueFormatter f) { formatter = f; }
    /**
     * This only stores the value. The library's setter also stops the axis from computing its own
     * range.
     */
    public void setAxisMinimum(float v) { min = v; }
    public void setAxisMaximum(float v) { max = v; }
}
