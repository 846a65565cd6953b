/*
 * Stand-in for Google Play services' text-recognizer API, which no registry here serves: a block
 * of recognized text, made of lines.
 */
package com.google.android.gms.d.a;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class c {

	private final Rect box;
	final List<b> lines = new ArrayList<>();

	c(Rect box) {

		this.box = box;
	}

	/**
	 * The block's text, its lines joined by a newline.
	 */
	public String a() {

		List<String> texts = new ArrayList<>();
		for (b line : lines) {
			texts.add(line.a());
		}
		return String.join("\n", texts);
	}

	/**
	 * The block's box in the frame.
	 */
	public Rect b() {

		return box;
	}

	/**
	 * The block's lines.
	 */
	public List<b> e() {

		return lines;
	}
}
