/*
 * Draws a vertical battery icon whose body fills from the bottom in proportion to a level from 0
 * to 100, with its own colors once the level is at or below a low threshold. onMeasure works out
 * every rectangle and the stroke width from the measured width, and onDraw paints from them in
 * turn: the terminal cap, the framed body, and then either the level bar or a charging icon. While
 * charging with animation on, a Handler message loop keeps invalidating the view, and each draw
 * moves percent up by one, so the bar climbs and wraps. Detaching pauses that loop and attaching
 * picks it up again.
 */
package com.lorsatec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.atomslabs.camsees.gcm.R;

public final class BatteryView extends View {
   private boolean charging;
   private Bitmap chargingIcon;
   private Paint fillPaint;
   /**
    * Top edge of the fill area, just below the cap and the frame stroke; drawLevel measures the
    * bar height down from here.
    */
   private float fillTop;
   /**
    * Rectangle of the terminal cap above the body, centred and widthPercent of the view wide.
    */
   private Rect bounds;
   /**
    * Body outline, inset by half the stroke because a stroke is centred on its path.
    */
   private RectF frameRect;
   /**
    * Cap height as a percentage of the view height.
    */
   private int heightPercent;
   private int lowBatteryLevel;
   private int percent;
   /**
    * Stroke width as a percentage of the view width.
    */
   private int strokePercent;
   private float strokeWidth;
   private final Handler refreshHandler;
   /**
    * Delay in milliseconds between animation frames while charging.
    */
   private final int refreshInterval;
   private float cornerRadius;
   private int widthPercent;
   private boolean animated = true;
   /**
    * Set on detach when an animation frame was still queued, so attaching can restart the loop.
    */
   private boolean resumeAnimationOnAttach;
   private RectF fillRect = new RectF();
   private RectF bitmapRect = new RectF();

   public final int getPercent() {
      return this.percent;
   }

   public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.lowBatteryLevel = 15;
      this.bounds = new Rect();
      this.widthPercent = 50;
      this.heightPercent = 15;
      this.frameRect = new RectF();
      this.strokePercent = 5;
      this.fillPaint = new Paint();
      this.fillRect = new RectF();
      // -1 means no level has been set yet; the draw methods treat it as unset, not as empty.
      this.percent = -1;
      this.refreshInterval = 10;
      this.bitmapRect = new RectF();
      this.readAttributes(attrs);
      // The icon is turned into a bitmap once here and reused on every frame.
      this.chargingIcon = this.createDrawableBitmap(R.drawable.ic_charging, null, null);
      // While charging, redraws the view every refreshInterval ms so the level animation advances
      this.refreshHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1911 reschedules itself, and only while charging is true. stopChargingAnimation
            // clears charging and removes pending 1911 messages, which ends the chain.
            if (msg.what == 1911 && BatteryView.this.charging) {
               BatteryView.this.invalidate();
               this.sendEmptyMessageDelayed(1911, BatteryView.this.refreshInterval);
            }
         }
      };
   }

   public BatteryView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public BatteryView(Context context) {
      this(context, null);
   }

   private final void readAttributes(AttributeSet attrs) {
      Context context = this.getContext();
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);

      try {
         // Attributes from XML overwrite the defaults set above.
         this.percent = a.getInt(R.styleable.BatteryView_bv_percent, -1);
         this.charging = a.getBoolean(R.styleable.BatteryView_bv_charging, false);
      } finally {
         // Recycling in finally releases the TypedArray even if reading an attribute throws.
         a.recycle();
      }

   }

   @Override
   @SuppressLint("DrawAllocation")
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
      // Height always follows width at 1.8 times, whatever the height spec asks; a width of 100
      // gives a height of 180.
      int height = (int)((float)width * 1.8F);
      this.setMeasuredDimension(width, height);

      // the corner radius is taken from the stroke width of the previous measure pass
      this.cornerRadius = this.strokeWidth / (float)2;
      this.strokeWidth = (float)(this.strokePercent * width) / (float)100;
      // The whole expression is int, so (100 - 50) / 2 = 25 comes first; with width 100 the margin
      // is 25 and the cap runs from 25 to 75.
      int horizontalMargin = (100 - this.widthPercent) / 2 * width / 100;
      // With height 180 the cap is 15 * 180 / 100 = 27 tall.
      int topHeight = this.heightPercent * height / 100;
      this.bounds = new Rect(horizontalMargin, 0, width - horizontalMargin, topHeight);
      this.frameRect = new RectF(this.strokeWidth / (float)2, this.strokeWidth / (float)2 + (float)topHeight, (float)width - this.strokeWidth / (float)2, (float)height - this.strokeWidth / (float)2);
      this.fillTop = (float)topHeight + this.strokeWidth;
      // With width 100 and stroke 5 the fill area is (5, 32, 95, 175); drawLevel later changes
      // only its top.
      this.fillRect = new RectF(this.strokeWidth, this.fillTop, (float)width - this.strokeWidth, (float)height - this.strokeWidth);
      float bitmapTop = (float)topHeight + this.strokeWidth;
      float bitmapRight = (float)width - this.strokeWidth;
      float bitmapBottom = (float)height - this.strokeWidth;
      // Half of the spare height once a square as wide as the fill area is taken out; with the
      // figures above, (143 - 90) / 2 = 26.5, which gives a centred 90 by 90 icon rectangle.
      float halfRoomForRect = (bitmapBottom - bitmapTop - (bitmapRight - this.strokeWidth)) / (float)2;
      this.bitmapRect = new RectF(this.strokeWidth, bitmapTop + halfRoomForRect, bitmapRight, bitmapBottom - halfRoomForRect);
   }

   public final void setPercent(int percent) {
      // Values outside 0 to 100 are ignored without a redraw, so the last valid level stays.
      if (percent <= 100) {
         if (percent >= 0) {
            this.percent = percent;
            this.invalidate();
         }
      }

   }

   public final void startChargingAnimation() {
      this.charging = true;
      // The first frame waits 100 ms; without animation, one redraw is enough to show the static
      // icon.
      if (this.animated) {
         this.refreshHandler.sendEmptyMessageDelayed(1911, 100L);
      } else {
         this.invalidate();
      }

   }

   public final void stopChargingAnimation() {
      this.charging = false;
      this.refreshHandler.removeMessages(1911);
      this.invalidate();
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Restart only if a frame was pending at detach and the view is still charging with
      // animation on.
      if (this.resumeAnimationOnAttach && this.charging && this.animated) {
         // Clearing first keeps a single self-rescheduling chain running.
         this.refreshHandler.removeMessages(1911);
         this.refreshHandler.sendEmptyMessageDelayed(1911, this.refreshInterval);
      }
      this.resumeAnimationOnAttach = false;
   }

   @Override
   protected void onDetachedFromWindow() {
      // A queued frame means the animation was running; it is dropped now so the handler stops
      // invalidating a detached view.
      if (this.refreshHandler.hasMessages(1911)) {
         this.resumeAnimationOnAttach = true;
         this.refreshHandler.removeMessages(1911);
      }
      super.onDetachedFromWindow();
   }

   public final void setLowBatteryLevel(int percent) {
      this.lowBatteryLevel = percent;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // Order matters: the level bar and the icon must be painted over the filled outline.
      this.drawBackground(canvas);
      this.drawOutline(canvas);
      if (this.charging) {
         if (this.animated) {
            this.drawChargingAnimation(canvas);
         } else {
            this.drawChargingIcon(canvas);
         }
      } else {
         this.drawLevel(canvas, this.percent);
      }

   }

   private final void drawChargingAnimation(Canvas canvas) {
      // percent itself is the animation counter, so after stopChargingAnimation it keeps the last
      // animated value until setPercent is called.
      ++this.percent;
      // Wraps to 1, not 0, so the bar never drops to empty while it loops.
      if (this.percent > 100) {
         this.percent = 1;
      }

      this.drawLevel(canvas, this.percent);
   }

   private final void drawChargingIcon(Canvas canvas) {
      Bitmap icon = this.chargingIcon;
      if (icon != null) {
         canvas.drawBitmap(icon, null, this.bitmapRect, null);
      }

   }

   private final void drawBackground(Canvas canvas) {
      int backgroundColor;
      // When the level is unset (-1) the cap is -1 as a color int, which is opaque white; from 0
      // up to lowBatteryLevel it takes the low color.
      if (!this.charging && this.percent <= this.lowBatteryLevel) {
         backgroundColor = this.percent >= 0 ? ContextCompat.getColor(this.getContext(), R.color.batteryLowBackground) : -1;
      } else {
         backgroundColor = ContextCompat.getColor(this.getContext(), R.color.batteryBackground);
      }

      PaintDrawable backgroundDrawable = new PaintDrawable(backgroundColor);
      backgroundDrawable.setBounds(this.bounds);
      // The eight values are x and y radii for the top-left, top-right, bottom-right and
      // bottom-left corners, so only the top of the cap is rounded.
      backgroundDrawable.setCornerRadii(new float[]{this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, 0F, 0F, 0F, 0F});
      backgroundDrawable.draw(canvas);
   }

   private final void drawOutline(Canvas canvas) {
      android.graphics.Paint outlinePaint = new android.graphics.Paint();
      int borderColor;
      if (!this.charging && this.percent <= this.lowBatteryLevel) {
         borderColor = this.percent >= 0 ? ContextCompat.getColor(this.getContext(), R.color.batteryLowBackground) : -1;
      } else {
         borderColor = ContextCompat.getColor(this.getContext(), R.color.batteryBackground);
      }

      outlinePaint.setColor(borderColor);
      // Above zero the whole body is filled with the background color, behind the level bar; at 0
      // or unset only the frame is stroked.
      outlinePaint.setStyle(this.percent > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
      outlinePaint.setStrokeWidth(this.strokeWidth);
      canvas.drawRoundRect(this.frameRect, this.cornerRadius, this.cornerRadius, outlinePaint);
   }

   private final void drawLevel(Canvas canvas, int percent) {
      int levelValue = this.getLevelColor(percent);
      this.fillPaint.setColor(levelValue);
      levelValue = 100 - percent;
      // The bar grows up from the bottom; with fillTop 32, bottom 175 and percent 40, top = 32 +
      // 143 * 60 / 100 = 117.8.
      this.fillRect.top = this.fillTop + (this.fillRect.bottom - this.fillTop) * (float)levelValue / (float)100;
      canvas.drawRect(this.fillRect, this.fillPaint);
   }

   private final int getLevelColor(int percent) {
      int color;
      if (!this.charging && percent <= this.lowBatteryLevel) {
         if (percent > 0) {
            color = ContextCompat.getColor(this.getContext(), R.color.batteryLowForeground);
         } else {
            // Color 0 is fully transparent, so a level of 0 or unset draws no visible bar.
            color = 0;
         }
      } else {
         color = ContextCompat.getColor(this.getContext(), R.color.batteryForeground);
      }

      return color;
   }

   private final Bitmap createDrawableBitmap(int drawableId, Integer width, Integer height) {
      Drawable drawable = AppCompatResources.getDrawable(this.getContext(), drawableId);

      if(drawable == null) {
         return null;
      } else {
         // A null width or height falls back to the drawable's intrinsic size on that axis.
         Bitmap bitmap = Bitmap.createBitmap(width != null ? width.intValue() : drawable.getIntrinsicWidth(), height != null ? height.intValue() : drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
         Canvas bitmapCanvas = new Canvas(bitmap);
         drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
         drawable.draw(bitmapCanvas);
         return bitmap;
      }
   }

}
