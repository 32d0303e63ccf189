/*
 * Forwards each call unchanged to the matching android.util.Log method, so tag and message reach
 * the system log as given.
 */
package media.player.text.core;

import android.util.Log;

/** Log output of the subtitle core. */
public final class SubtitleLog {
    public static void debug(String tag, String msg) { Log.d(tag, msg); }
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
    public static void error(String tag, String msg, Exception e) { Log.e(tag, msg, e); }
}
