/* Stand-in for Baidu CyberPlayer's BVideoView (not on Maven Central): the platform VideoView plays, with the
 * position getter the subtitle sync calls. */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.util.AttributeSet;

public class BVideoView extends android.widget.VideoView {
    public BVideoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public int getCurrentPositionInMsec() { return getCurrentPosition(); }
}
