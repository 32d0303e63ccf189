/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: XAxis; also what getDescription/getAxisLeft/getAxisRight return (only setEnabled is called on those). */
package e.c.a.a.c;

import e.c.a.a.e.f_2;

public class a {
    public boolean enabled = true, centerLabels;
    public float granularity = 1f, min, max;
    public f_2 formatter;

    /** setEnabled */
    public void a(boolean on) { enabled = on; }
    /** setGranularity */
    public void c(float g) { granularity = g; }
    /** setCenterAxisLabels */
    public void b(boolean center) { centerLabels = center; }
    /** setValueFormatter */
    public void a(f_2 f) { formatter = f; }
    /** setAxisMinimum */
    public void b(float v) { min = v; }
    /** setAxisMaximum */
    public void a(float v) { max = v; }
}
