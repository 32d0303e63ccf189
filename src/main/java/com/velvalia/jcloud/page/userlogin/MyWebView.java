/*
 * A WebView that also forwards every scroll position change to one custom listener. Setting a new
 * listener replaces the previous one.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {


    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context) {
        super(context);
    }

    public interface OnCustomScrollChangeListener {
        public void onCustomScrollChanged(int l, int t, int oldl, int oldt);
    }

    public OnCustomScrollChangeListener scrollListener;

    /**
     * The superclass runs first, then the listener gets the new and old offsets. scrollListener is
     * not null-checked, so it must be set before any scroll happens.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrollListener.onCustomScrollChanged( l,  t,  oldl,  oldt );
    }

    public void setOnCustomScroolChangeListener(OnCustomScrollChangeListener listener) {
        this.scrollListener = listener;
    }
}
