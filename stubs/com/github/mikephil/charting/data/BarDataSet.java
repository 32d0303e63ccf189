/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): BarDataSet. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarDataSet implements IBarDataSet {
    public List<BarEntry> values;
    public final String label;
    public int color = 0xFF1E88E5;

    /**
     * Copies the list, unlike MPAndroidChart, which keeps the caller's list.
     */
    public BarDataSet(List<BarEntry> values, String label) { this.values = new ArrayList<>(values); this.label = label; }
    public void setColor(int c) { color = c; }
    public void setValues(List<BarEntry> v) { values = new ArrayList<>(v); }
    @Override public List<BarEntry> entries() { return values; }
    @Override public int color() { return color; }
}
