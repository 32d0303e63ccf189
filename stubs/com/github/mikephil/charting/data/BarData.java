/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): BarData. */
package com.github.mikephil.charting.data;

import java.util.List;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarData extends ChartData<IBarDataSet> {
    public float barWidth = 0.85f;

    public BarData(List<IBarDataSet> sets) { super(sets); }
    public void setBarWidth(float w) { barWidth = w; }
    public float getGroupWidth(float groupSpace, float barSpace) { return sets.size() * (barWidth + barSpace) + groupSpace; }
}
