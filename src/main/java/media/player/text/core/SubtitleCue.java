/*
 * Immutable value whose three fields are set once in the constructor. Nothing checks that the
 * start comes before the end or that the text is non-null.
 */
package media.player.text.core;

/** One subtitle line: its text and the time span (ms) it shows. */
public class SubtitleCue {
    private final long startTime, endTime;
    private final String text;

    public SubtitleCue(long startTime, long endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public String getText() { return text; }
}
