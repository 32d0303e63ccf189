/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): ChartData, a list of data sets with a value formatter. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class ChartData<T> {
    protected final List<T> sets;
    public ValueFormatter formatter;

    public ChartData(List<T> sets) { this.sets = new ArrayList<>(sets); }
    public void setValueFormatter(ValueFormatter f) { formatter = f; }
    public int getDataSetCount() { return sets.size(); }
    public T getDataSetByIndex(int i) { return sets.get(i); }
    public List<T> getDataSets() { return sets; }
    /** Nothing is cached here. */
    public void notifyDataChanged() { }
}
