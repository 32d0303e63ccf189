/*
 * WebView that sorts each scroll change into at bottom, at top or in between, and reports it to
 * the listener set with setOnScrollChangeListener. That listener must be set before any scrolling,
 * because onScrollChanged calls it without a null check.
 */
package app.diagnostics;

import android.content.Context;
import android.webkit.WebView;

public class ScrollWebView extends WebView {
    private OnScrollChangeListener listener;

    public ScrollWebView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // getContentHeight is in CSS pixels, so it is scaled by density. For example, content 1000
        // at density 2 is 2000; view height 1200 plus scrollY 795 gives 1995, an offset of 5, so
        // onScrollBottom fires.
        float webViewContentHeight = getContentHeight() * getResources().getDisplayMetrics().density;
        float webViewCurrentHeight = (getHeight() + getScrollY());
        // distance between the visible bottom edge and the end of the content
        float offset = Math.abs(webViewContentHeight - webViewCurrentHeight);
        // Bottom is tested before top, so a page shorter than the view reports bottom, not top.
        if (offset < 10) {
            listener.onScrollBottom(l, t, oldl, oldt);
        } else if (getScrollY() == 0) {
            listener.onScrollTop(l, t, oldl, oldt);
        } else {
            listener.onScrolling(l, t, oldl, oldt, offset);
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    public interface OnScrollChangeListener {
        void onScrollTop(int l, int t, int oldl, int oldt);
        void onScrollBottom(int l, int t, int oldl, int oldt);
        void onScrolling(int l, int t, int oldl, int oldt, float scrollHeight);
    }
}
