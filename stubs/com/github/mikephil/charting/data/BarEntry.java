/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): BarEntry. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y, Object data) { super(x, y, data); }
}
