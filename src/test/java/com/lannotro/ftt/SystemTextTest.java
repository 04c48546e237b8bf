package com.lannotro.ftt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;

/**
 * System text rendering. Robolectric's legacy graphics (the only mode it has on every machine)
 * gives zero font metrics and draws no glyphs, so these shadows stand for the device's font
 * engine: metrics in proportion to the text size, each string drawn as a solid box where its
 * glyphs would be, and ALPHA_8 pixels copied out one byte each. This test class loads no engine, so its own sandbox is harmless.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SystemTextTest.FontPaint.class, SystemTextTest.BoxCanvas.class, SystemTextTest.AlphaBitmap.class })
public class SystemTextTest
{
	@Implements(Paint.class)
	public static class FontPaint extends ShadowPaint
	{
		@RealObject Paint mPaint;

		@Implementation
		protected float getFontMetrics(Paint.FontMetrics fm)
		{
			// At size 32 the box runs from top -32 to bottom 8, which is 40 px; that is why the
			// test expects 32 to fill a 40 px map. The return value is the same 1.25 times the
			// size.
			float size = mPaint.getTextSize();
			fm.top = -size;
			fm.ascent = -0.9f * size;
			fm.descent = 0.2f * size;
			fm.bottom = 0.25f * size;
			return fm.bottom - fm.top;
		}

		@Implementation
		protected float measureText(String text)
		{
			// Half the text size per character, so "Go" at size 32 measures 32 px.
			return text.length() * mPaint.getTextSize() * 0.5f;
		}
	}

	@Implements(Canvas.class)
	public static class BoxCanvas extends ShadowLegacyCanvas
	{
		private Bitmap mTarget;

		@Implementation
		protected void __constructor__(Bitmap bitmap)
		{
			super.__constructor__(bitmap);
			mTarget = bitmap;
		}

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint)
		{
			// Multiplying by getTextScaleX means text squeezed through the scale also draws a
			// narrower box.
			float width = paint.measureText(text) * paint.getTextScaleX();
			// x is taken as the left edge, the right edge or the centre, depending on the
			// alignment.
			float left = paint.getTextAlign() == Paint.Align.LEFT ? x : paint.getTextAlign() == Paint.Align.RIGHT ? x - width : x - width / 2;
			Paint.FontMetrics fm = paint.getFontMetrics();
			// The box runs from baseline plus top to baseline plus bottom, rounded and clipped to
			// the bitmap; its pixels are opaque black, so their alpha byte is 0xff.
			for (int px = Math.max(0, Math.round(left)); px < Math.min(mTarget.getWidth(), Math.round(left + width)); px++)
				for (int py = Math.max(0, Math.round(y + fm.top)); py < Math.min(mTarget.getHeight(), Math.round(y + fm.bottom)); py++)
					mTarget.setPixel(px, py, 0xff000000);
		}
	}

	@Implements(Bitmap.class)
	public static class AlphaBitmap extends ShadowLegacyBitmap
	{
		@RealObject Bitmap mBitmap;

		@Implementation
		protected void copyPixelsToBuffer(Buffer dst)
		{
			// Row-major, one alpha byte per pixel, so a 200 by 40 bitmap fills 8000 bytes; dst
			// must be a ByteBuffer with room for all of them.
			for (int y = 0; y < mBitmap.getHeight(); y++)
				for (int x = 0; x < mBitmap.getWidth(); x++)
					((ByteBuffer) dst).put((byte) Color.alpha(mBitmap.getPixel(x, y)));
		}
	}

	/** Columns of the rendered map that hold text. */
	private static boolean[] inkedColumns(byte[] pixels, int width)
	{
		boolean[] columns = new boolean[width];
		for (int i = 0; i < pixels.length; i++)
			columns[i % width] |= pixels[i] != 0;
		return columns;
	}

	@Test
	public void textIsSizedToTheMapHeightAndMarksItsPixels()
	{
		byte[] pixels = FTTSystemText.RenderSystemText("Go", 200, 40, 0);
		assertEquals(200 * 40, pixels.length);
		// The largest size whose top-to-bottom fits 40 px is 32; "Go" is then 32 px wide.
		boolean[] columns = inkedColumns(pixels, 200);
		// Left-aligned "Go" at size 32 spans columns 0 to 31.
		assertTrue(columns[0] && columns[31]);
		assertTrue(!columns[32]);
		// Ink in rows 0 and 39 of column 0 shows the box fills the full height.
		assertTrue(pixels[0] != 0 && pixels[39 * 200] != 0);
	}

	@Test
	public void alignmentsPlaceTheText()
	{
		boolean[] right = inkedColumns(FTTSystemText.RenderSystemText("Go", 200, 40, 1), 200);
		// Right alignment puts the 32 px box at 200 - 32 = 168 through 199.
		assertTrue(right[199] && right[168] && !right[167]);
		boolean[] centre = inkedColumns(FTTSystemText.RenderSystemText("Go", 200, 40, 2), 200);
		// Centred, the box starts at 100 - 16 = 84 and ends at 115.
		assertTrue(centre[84] && centre[115] && !centre[83] && !centre[116]);
		// Text wider than the map is squeezed to its width.
		boolean[] wide = inkedColumns(FTTSystemText.RenderSystemText("Wide text here", 100, 40, 0), 100);
		// Squeezed text reaches both edges, columns 0 and 99.
		assertTrue(wide[0] && wide[99]);
	}
}
