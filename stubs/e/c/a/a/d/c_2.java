/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: BarEntry. */
package e.c.a.a.d;

public class c_2 extends j_2 {
    public c_2(float x, float y, Object data) { super(x, y, data); }
}
