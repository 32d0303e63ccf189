/* Stand-in for Vitamio's MediaPlayer: only the completion listener type is used; it wraps the platform player. */
package io.vov.vitamio;

public class MediaPlayer {
    public final android.media.MediaPlayer player;

    public MediaPlayer(android.media.MediaPlayer player) { this.player = player; }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }
}
