/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: Highlight (the tapped bar). */
package e.c.a.a.f;

public class c_2 {
    private final float x, y;
    private final int dataSetIndex;

    public c_2(float x, float y, int dataSetIndex) { this.x = x; this.y = y; this.dataSetIndex = dataSetIndex; }
    /** getY */
    public float h() { return y; }
    /** getDataSetIndex */
    public int b() { return dataSetIndex; }
}
