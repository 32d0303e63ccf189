/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: ValueFormatter. */
package e.c.a.a.e;

public abstract class f_2 {
    /** getFormattedValue */
    public abstract String a(float value);
}
