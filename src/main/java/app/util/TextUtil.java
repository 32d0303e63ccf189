/*
 * Converts a char sequence to a plain String with toString; null stays null.
 */
package app.util;

/**
 * Dialog button and title text: the resource text as a plain string, without styling spans.
 */
public final class TextUtil {
    private TextUtil() {
    }

    public static String format(CharSequence text) {
        return text == null ? null : text.toString();
    }
}
