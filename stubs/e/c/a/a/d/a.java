/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: BarData. */
package e.c.a.a.d;

import java.util.List;

public class a extends h_2<e.c.a.a.g.b.a> {
    public float barWidth = 0.85f;

    public a(List<e.c.a.a.g.b.a> sets) { super(sets); }
    /** setBarWidth */
    public void a(float w) { barWidth = w; }
    /** getGroupWidth(groupSpace, barSpace) */
    public float b(float groupSpace, float barSpace) { return sets.size() * (barWidth + barSpace) + groupSpace; }
}
