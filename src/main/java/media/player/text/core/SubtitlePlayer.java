/*
 * Callers start a player from a URI string and move it with seek positions in milliseconds; cues
 * reach the one registered CueListener, and null clears the shown text.
 */
package media.player.text.core;

/** A subtitle source kept in step with a video, handing each cue to its listener when its time comes. */
public interface SubtitlePlayer {
    interface CueListener {
        /** The cue to show now, or null to clear. */
        void onCue(SubtitleCue cue);
    }

    void start(String uriString);
    void seek(int positionMs);
    void release();
    void setListener(CueListener listener);
}
