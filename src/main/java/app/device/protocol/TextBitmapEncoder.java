/*
 * Turns a text string into anti-aliased bold monospace bitmaps and packs them, behind a
 * login-style record, into one byte array. buildTextPacket puts the 128-byte record from
 * LoginInfo.buildPacket first, then the text rendered at 32, 24 and 12 pixels, each as a 12-byte
 * header plus one alpha byte per pixel. setText wraps the text in square brackets, so the rendered
 * string differs from the one passed to buildPacket.
 */
package app.device.protocol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Arrays;

public class TextBitmapEncoder {

	private String text = "";

	public static byte[] buildTextPacket(String name, String text) {
		TextBitmapEncoder tb = new TextBitmapEncoder();
		tb.setText(text);
		LoginInfo li = new LoginInfo();

		// The raw text, not the bracketed one, goes into the record's password field.
		byte[] buf30 = li.buildPacket(name, text);
		byte[] buf32 = tb.renderTextBytes(32f);
		byte[] buf24 = tb.renderTextBytes(24f);
		byte[] buf12 = tb.renderTextBytes(12f);
		byte[] data = new byte[buf30.length + buf32.length + buf24.length + buf12.length];
		System.arraycopy(buf30, 0, data, 0, buf30.length);
		System.arraycopy(buf32, 0, data, buf30.length, buf32.length);
		System.arraycopy(buf24, 0, data, buf30.length + buf32.length, buf24.length);
		System.arraycopy(buf12, 0, data, buf30.length + buf32.length + buf24.length, buf12.length);
		return data;
	}

	public void setText(String text) {
		// "abc" is stored as "[abc]", so the rendered text is never empty.
		this.text = "[" + text + "]";
	}

	private Paint createPaint(float f, int i) {
		// Flag 1 is Paint.ANTI_ALIAS_FLAG; style 1 in Typeface.create is Typeface.BOLD.
		Paint paint = new Paint(1);
		paint.setTextSize(f);
		paint.setTypeface(Typeface.create(Typeface.MONOSPACE, 1));
		paint.setColor(i);
		paint.setTextAlign(Paint.Align.LEFT);
		return paint;
	}

	private Bitmap renderTextWithColor(String text, float size, int color) {
		Paint paint = this.createPaint(size, color);
		// ascent is negative, so negating it gives the distance from the top to the baseline; the
		// height adds descent, and both dimensions round to the nearest pixel by adding 0.5 before
		// truncating.
		float baseline = -paint.ascent();
		// ALPHA_8 keeps only the alpha channel, so coverage is all that each pixel records.
		Bitmap bitmap = Bitmap.createBitmap((int)(paint.measureText(text) + 0.5f), (int)(baseline + paint.descent() + 0.5f), Bitmap.Config.ALPHA_8);
		new Canvas(bitmap).drawText(text, 0.0f, baseline, paint);
		return bitmap;
	}

	// 12-byte header (two header values and the pixel count) followed by one alpha byte per pixel.
	private byte[] bitmapToBytes(Bitmap bitmap, int headerWidth, int headerHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int pixelSize = bitmap.getWidth() * bitmap.getHeight();
		int position = 12;
		byte[] data = new byte[pixelSize + position];
		Arrays.fill(data, (byte)0);
		System.arraycopy(ByteUtil.intToBytes(headerWidth), 0, data, 0, 4);
		System.arraycopy(ByteUtil.intToBytes(headerHeight), 0, data, 4, 4);
		System.arraycopy(ByteUtil.intToBytes(width * height), 0, data, 8, 4);
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				int pixel = bitmap.getPixel(x, y);
				// getPixel returns ARGB, and the shift by 24 keeps the alpha byte, so 0x80FFFFFF
				// gives 0x80.
				data[position++] = (byte)(pixel >> 24);
			}
		}

		return data;
	}

	public Bitmap renderText(String text, float size) {
		// -1 is ARGB 0xFFFFFFFF, opaque white.
		return this.renderTextWithColor(text, size, -1);
	}

	private byte[] renderTextBytes(float size) {
		Bitmap bmp = this.renderText(this.text, size);
		// The header values are the bitmap's own width and height.
		return this.bitmapToBytes(bmp, bmp.getWidth(), bmp.getHeight());
	}
}
