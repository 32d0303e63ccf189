/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: Entry (x, y, attached data). */
package e.c.a.a.d;

public class j_2 {
    public float x, y;
    private final Object data;

    public j_2(float x, float y, Object data) { this.x = x; this.y = y; this.data = data; }
    /** getData */
    public Object d() { return data; }
}
