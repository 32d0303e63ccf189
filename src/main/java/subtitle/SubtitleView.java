/*
 * An ImageView that draws the current cue through a pluggable SubtitleRenderer, passing its
 * TextPaint, a Y position and a bottom margin. setCue uses postInvalidate, so the worker thread's
 * cue callbacks can reach it directly. Style changes arrive through onStyleChanged and replace the
 * paint values and offsets. Without a renderer only the image itself is drawn.
 */
package subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import media.player.text.core.SubtitleCue;

/**
 * 字幕渲染View
 * 
 */
public class SubtitleView extends ImageView implements SubtitleStyle.StyleListener {

    private SubtitleCue cue;

    private TextPaint paint;

    private SubtitleRenderer renderer;

    private int offsetX;

    private int bottomOffset;

    public SubtitleView(Context context) {
        super(context);
        initPaint(context);
    }

    /**
     * These defaults (22 dp text, 15 dp margin) differ from SubtitleStyle's and stay until a style
     * notification arrives.
     */
    private void initPaint(Context context) {
        paint = new TextPaint();
        paint.setColor(Color.parseColor("#FFB5B5B5"));
        /* 获取屏幕尺寸信息 */
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(dm);
        paint.setTextSize(dm.density * 22);
        offsetX = 0;
        bottomOffset = (int) (dm.density * 15);
    }

    private void applyStyle(SubtitleStyle style) {
        paint.setColor(style.getTextColor());
        paint.setTextSize(style.getTextSize());
        // The style's Y offset is kept here and passed to render as its position argument, where 0
        // means anchored to the bottom.
        offsetX = style.getOffsetY();
        bottomOffset = style.getMarginBottom();

    }

    void requestStyle(SubtitleStyle style) {
        style.addListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDraw(Canvas canvas) {
        // Skips the image and the text alike when hidden. setVisible uses INVISIBLE, so the view
        // keeps its layout space.
        if (this.getVisibility() != View.VISIBLE) {
            return;
        }
        super.onDraw(canvas);
        if (renderer != null) {
            this.renderer.render(canvas, cue, paint, offsetX, bottomOffset);
        }
    }

    void setRenderer(SubtitleRenderer renderer) {
        this.renderer = renderer;
    }

    public interface SubtitleRenderer {
        void render(Canvas canvas, SubtitleCue cue, TextPaint paint, int offsetX, int marginBottom);
    }

    void setCue(SubtitleCue cue) {
        this.cue = cue;
        // postInvalidate schedules a redraw from any thread, and onDraw then reads this cue.
        this.postInvalidate();
    }

    public void onStyleChanged(SubtitleStyle style) {
        applyStyle(style);
    }
}
