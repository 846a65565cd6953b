/*
 * Builds a c holding one b over the same box, whose words are the text split at single spaces, so
 * a doubled space yields an empty word.
 */
package com.google.android.gms.d.a;

import android.graphics.Rect;

import java.util.Collections;

/**
 * Builds recognizer text blocks for tests, as the recognizer stand-in builds them from tesseract.
 */
public class Blocks {

	public static c block(String text, Rect box) {

		c block = new c(box);
		b line = new b(box);
		Collections.addAll(line.words, text.split(" "));
		block.lines.add(line);
		return block;
	}
}
