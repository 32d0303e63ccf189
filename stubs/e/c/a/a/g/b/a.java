/* Stand-in for MPAndroidChart 3.1 (not on Maven Central), under the obfuscated names the app calls: IBarDataSet. */
package e.c.a.a.g.b;

import java.util.List;

public interface a {
    List<e.c.a.a.d.c_2> entries();
    int color();
}
