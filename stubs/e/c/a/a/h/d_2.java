/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: OnChartValueSelectedListener. */
package e.c.a.a.h;

public interface d_2 {
    /** onValueSelected */
    void a(e.c.a.a.d.j_2 entry, e.c.a.a.f.c_2 highlight);
    /** onNothingSelected */
    void a();
}
