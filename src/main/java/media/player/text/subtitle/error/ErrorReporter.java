/*
 * Callback for subtitle errors, each tagged with its path and code.
 */
package media.player.text.subtitle.error;

/** Receives the subtitle errors of one player. */
public interface ErrorReporter {
    void onError(String path, int code, String message);
}
