/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): Highlight (the tapped bar). */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x, y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) { this.x = x; this.y = y; this.dataSetIndex = dataSetIndex; }
    public float getY() { return y; }
    public int getDataSetIndex() { return dataSetIndex; }
}
