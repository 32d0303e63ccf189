/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): IBarDataSet; entries() and color() are the stand-in's own, for its BarChart. */
package com.github.mikephil.charting.interfaces.datasets;

import java.util.List;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {
    List<BarEntry> entries();
    int color();
}
