/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: BarDataSet. */
package e.c.a.a.d;

import java.util.ArrayList;
import java.util.List;

public class b implements e.c.a.a.g.b.a {
    public List<c_2> values;
    public final String label;
    public int color = 0xFF1E88E5;

    public b(List<c_2> values, String label) { this.values = new ArrayList<>(values); this.label = label; }
    /** setColor */
    public void e(int c) { color = c; }
    /** setValues */
    public void a(List<c_2> v) { values = new ArrayList<>(v); }
    @Override public List<c_2> entries() { return values; }
    @Override public int color() { return color; }
}
