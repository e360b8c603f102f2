/*
 * Makes a blurred copy of a bitmap with a separable box blur. One pass averages each row into a
 * scratch array, and a second pass averages each column of that result back into the pixel array.
 * The pixels are then written into the copy, and the source bitmap is never changed.
 */
package com.image.blur;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box blur, run across the rows and then down the columns.
 */
public class BlurUtil {

	/** Returns a blurred copy of the bitmap; each pixel becomes the mean of those within radius. */
	public static Bitmap blur(Bitmap source, int radius) {
		Bitmap blurred = source.copy(Bitmap.Config.ARGB_8888, true);
		int width = blurred.getWidth();
		int height = blurred.getHeight();
		int[] pixels = new int[width * height];
		blurred.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] rows = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			boxBlur(pixels, rows, y * width, 1, width, radius);
		}
		for (int x = 0; x < width; x++) {
			boxBlur(rows, pixels, x, width, height, radius);
		}
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		return blurred;
	}

	/** Blurs one line of count pixels, starting at start and step apart, from in into out. */
	private static void boxBlur(int[] in, int[] out, int start, int step,
			int count, int radius) {
		for (int i = 0; i < count; i++) {
			// The window is clipped at the ends of the line, so edge pixels average fewer samples:
			// with radius 2, pixel 0 averages pixels 0 to 2, which is three values.
			int from = Math.max(0, i - radius);
			int to = Math.min(count - 1, i + radius);
			long a = 0, r = 0, g = 0, b = 0;
			for (int j = from; j <= to; j++) {
				int pixel = in[start + j * step];
				// The unsigned shift keeps an opaque alpha of 0xFF at 255 instead of turning it
				// negative.
				a += pixel >>> 24;
				r += (pixel >> 16) & 0xFF;
				g += (pixel >> 8) & 0xFF;
				b += pixel & 0xFF;
			}
			int n = to - from + 1;
			out[start + i * step] = (int) (a / n) << 24 | (int) (r / n) << 16
					| (int) (g / n) << 8 | (int) (b / n);
		}
	}
}
