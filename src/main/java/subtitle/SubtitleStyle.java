/*
 * Holds the subtitle text color, size, Y offset and bottom margin, sized from the default
 * display's density when constructed. Changes are announced to registered StyleListeners on the
 * thread whose looper the event handler was created with. The listener set is guarded by its own
 * lock, and notification walks a copy, so listeners can be added or cleared while callbacks run.
 * SubtitleView registers itself and copies these values into its paint.
 */
package subtitle;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Iterator;

import media.player.text.subtitle.error.ErrorReporter;

public final class SubtitleStyle {
    /**
     * A set, so registering the same view twice keeps one entry.
     */
    private HashSet<StyleListener> listeners = new HashSet<StyleListener>();

    private static final int MSG_STYLE_CHANGED = 1001;

    /**
     * Uses the looper of the constructing thread. MSG_STYLE_CHANGED fans out to the listeners
     * there.
     */
    private Handler mEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STYLE_CHANGED:
                    notifyListeners();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private int textColor;

    private float textSize;

    private int offsetY;

    private int marginBottom;

    interface StyleListener {
        /** 当字幕风格改变时被触发 */
        public void onStyleChanged(SubtitleStyle style);
    }

    SubtitleStyle(Context context, ErrorReporter reporter) {
        initFromDisplay(context);
    }

    /** 当风格出现变化时通知所有观察者 */
    private void notifyListeners() {
        HashSet<StyleListener> listeners = null;
        synchronized (this.listeners) {
            // Callbacks run on the copy outside the lock, so a listener may call addListener or
            // clearListeners without a ConcurrentModificationException or holding the lock during
            // its work.
            listeners = (HashSet<StyleListener>) this.listeners.clone();
        }
        Iterator<StyleListener> it = listeners.iterator();
        while (it.hasNext()) {
            StyleListener listener = it.next();
            listener.onStyleChanged(this);
        }
    }

    /** 获取字幕颜色 */
    public int getTextColor() {
        return this.textColor;
    }

    /** 获取字幕大小 */
    public float getTextSize() {
        return this.textSize;
    }

    /** 获取字幕底部的空间，与textSize同样是像素值 */
    public int getMarginBottom() {
        return marginBottom;
    }

    /** 获取字幕Y轴的偏移量 */
    public int getOffsetY() {
        return offsetY;
    }

    /** 根据当前设备的分辨率初始化一些合适的字幕 */
    private void initFromDisplay(Context context) {
        this.textColor = Color.parseColor("#FFB5B5B5");
        /* 获取屏幕尺寸信息 */
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(dm);
        // Example: a density of 2.0 gives a 40 px text size and a 20 px bottom margin.
        this.textSize = dm.density * 20;
        this.offsetY = 0;
        this.marginBottom = (int) (dm.density * 10);

    }

    /** 添加观察者 */
    void addListener(StyleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /** 清空所有观察者 */
    void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

}
