/*
 * Stand-in for Google Play services' text-recognizer API, which no registry here serves: one line
 * of recognized text.
 */
package com.google.android.gms.d.a;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class b {

	private final Rect box;
	final List<String> words = new ArrayList<>();

	b(Rect box) {

		this.box = box;
	}

	/**
	 * The line's text, its words joined by a space.
	 */
	public String a() {

		return String.join(" ", words);
	}

	/**
	 * The line's box in the frame.
	 */
	public Rect b() {

		return box;
	}
}
