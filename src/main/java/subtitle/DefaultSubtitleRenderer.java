/*
 * Draws one cue's text as a centered StaticLayout across the canvas width minus a side margin,
 * placed either at a given Y position or just above the bottom margin. SubtitleController attaches
 * it only for type 0 (.srt) files, and SubtitleView calls render from onDraw.
 */
package subtitle;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import media.player.text.core.SubtitleCue;

/** 默认的字幕渲染器,与SubtitleView配合使用 */
public class DefaultSubtitleRenderer implements SubtitleView.SubtitleRenderer {

    /**
     * Horizontal margin on each side, in pixels. It also sets the X shift before drawing.
     */
    private float marginX = 25;

    private float marginBottom = 10;

    /** {@inheritDoc} */
    public void render(Canvas canvas, SubtitleCue cue, TextPaint paint, int offsetY,
            int marginBottom) {
        // Example: a 1080 px wide canvas gives a 1080 - 2 * 25 = 1030 px wrap width.
        float textWidth = canvas.getWidth() - marginX * 2;
        String text;
        // A null cue lays out a single space, so clearing the subtitle draws nothing visible but
        // still builds a valid layout.
        if (cue == null) {
            text = " ";
        } else {
            text = cue.getText();
        }
        StaticLayout layout = new StaticLayout(text, paint, (int) textWidth,
                Layout.Alignment.ALIGN_CENTER, 1, 0.5f, false);
        int textHeight = layout.getHeight();
        float translateY;
        // A zero offset selects bottom anchoring. Example: canvas height 1000, passed marginBottom
        // 30, field 10, text height 60 gives translateY = 1000 - 30 + 10 - 60 = 920.
        if (offsetY == 0) {
            translateY = canvas.getHeight() - marginBottom + this.marginBottom - textHeight;
        } else {
            translateY = offsetY;
        }
        canvas.translate(marginX, translateY);
        layout.draw(canvas);
    }
}
