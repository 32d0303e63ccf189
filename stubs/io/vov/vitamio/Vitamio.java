/* Stand-in for the Vitamio player SDK (not on Maven Central): its native libraries need no unpacking here, so
 * initialising only records that it was done. */
package io.vov.vitamio;

import android.content.Context;

public final class Vitamio {
    private static boolean initialized;

    public static boolean initialize(Context context) { return initialized = true; }

    public static boolean isInitialized(Context context) { return initialized; }
}
