/*
 * One static helper that resizes a bitmap to fit a box.
 */
package com.mb.mm.recognizecard.utils;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the result dialog.
 */
public class BitmapUtils {

	/**
	 * Scales the bitmap to fit within maxWidth x maxHeight, keeping its aspect ratio.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {

		// The smaller ratio makes both sides fit. For example, 800x600 into 200x200 gives
		// min(0.25, 0.333) = 0.25, so 200x150; each side is at least 1.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
