/* Stand-in for Vitamio's VideoView: the platform VideoView plays the file, with Vitamio's completion listener. */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
    public VideoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        super.setOnCompletionListener(mp -> l.onCompletion(new MediaPlayer(mp)));
    }
}
