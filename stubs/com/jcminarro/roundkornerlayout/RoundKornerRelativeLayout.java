// Stand-in for com.jcminarro:roundkornerlayout (not on Maven Central): a plain RelativeLayout
// that lays out and draws its children; the corners are not rounded.
package com.jcminarro.roundkornerlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundKornerRelativeLayout extends RelativeLayout {

    public RoundKornerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
