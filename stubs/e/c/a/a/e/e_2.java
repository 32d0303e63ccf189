/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: DefaultValueFormatter (whole numbers). */
package e.c.a.a.e;

public class e_2 extends f_2 {
    @Override public String a(float value) { return String.valueOf(Math.round(value)); }
}
