/* Stand-in for MPAndroidChart 3.1 (not on Maven Central): Entry (x, y, attached data). */
package com.github.mikephil.charting.data;

public class Entry {
    public float x, y;
    private final Object data;

    public Entry(float x, float y, Object data) { this.x = x; this.y = y; this.data = data; }
    public Object getData() { return data; }
}
