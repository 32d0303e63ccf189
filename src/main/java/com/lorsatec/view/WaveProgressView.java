/*
 * Each draw clips the canvas to the largest centred circle, stretches the background drawable over
 * the view and fills a wave path below the level set by progress. The text is drawn after the clip
 * is restored, so it is never cut off. The setters only store a value and invalidate.
 */
package com.lorsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round level gauge: the background drawable, a liquid filled up to the progress in percent with
 * a sine wave on its surface, and a centred text, all clipped to the inscribed circle.
 */
public class WaveProgressView extends View {
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Path wave = new Path();
    private Drawable waveBackground;
    private float amplitude;
    private float waveLength = 30;
    private int progress;
    private String text = "";

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setWaveBackground(Drawable background) {
        waveBackground = background;
        invalidate();
    }

    public void setWaveColor(String color) {
        wavePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /**
     * An amplitude of 0 gives a flat surface. Both values are in pixels.
     */
    public void setWaveParams(float amplitude, float waveLength) {
        this.amplitude = amplitude;
        // A wave length of 0 or less keeps the previous one, so the sine's divisor stays positive.
        this.waveLength = waveLength > 0 ? waveLength : this.waveLength;
        invalidate();
    }

    public void setTextStyle(String color, int size) {
        textPaint.setColor(Color.parseColor(color));
        textPaint.setTextSize(size);
        invalidate();
    }

    /**
     * progress is the fill level in percent, 0..100.
     */
    public void setProgressText(int progress, String text) {
        // Clamped, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        clip.reset();
        clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        if (waveBackground != null) {
            waveBackground.setBounds(0, 0, w, h);
            waveBackground.draw(canvas);
        }
        if (progress > 0) {
            // Measured from the top: height 200 and progress 25 put the surface at 150, which
            // fills the bottom quarter.
            float level = h * (100 - progress) / 100f;
            wave.reset();
            wave.moveTo(0, h);
            // One vertex per pixel column. With wave length 30 the pattern repeats every 30 px,
            // and because y grows downward, positive sine values push the surface down.
            for (int x = 0; x <= w; x++) {
                wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / waveLength));
            }
            wave.lineTo(w, h);
            wave.close();
            canvas.drawPath(wave, wavePaint);
        }
        canvas.restore();
        // ascent is negative, so this centres the text box: ascent -30, descent 8 and height 200
        // put the baseline at 111.
        canvas.drawText(text, w / 2f, (h - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
    }
}
