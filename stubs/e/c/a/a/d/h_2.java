/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: ChartData, a list of data sets with a value formatter. */
package e.c.a.a.d;

import java.util.ArrayList;
import java.util.List;

import e.c.a.a.e.f_2;

public class h_2<T> {
    protected final List<T> sets;
    public f_2 formatter;

    public h_2(List<T> sets) { this.sets = new ArrayList<>(sets); }
    /** setValueFormatter */
    public void a(f_2 f) { formatter = f; }
    /** getDataSetCount */
    public int b() { return sets.size(); }
    /** getDataSetByIndex */
    public T a(int i) { return sets.get(i); }
    public List<T> sets() { return sets; }
    /** notifyDataChanged: nothing is cached here */
    public void j() { }
}
