/*
 * Holds an error code with its message, and routes a reported error first to the subtitle log,
 * tagged with its path, then to an optional ErrorReporter.
 */
package media.player.text.subtitle.error;

import android.content.Context;

import media.player.text.core.SubtitleLog;

/** A subtitle error (code and message), and how it is reported. */
public class ErrorInfo {
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Logs the error and hands it to the reporter, when there is one. */
    public static void report(Context context, String path, ErrorReporter reporter, int code, String message) {
        SubtitleLog.error("Subtitle", code + " " + message + " (" + path + ")");
        // A null reporter is allowed, and the error is then only logged.
        if (reporter != null) reporter.onError(path, code, message);
    }
}
