/*
 * Stand-in for Google Play services' text-recognizer API, which no registry here serves: the
 * detections of one frame.
 */
package com.google.android.gms.d.a_2;

import android.util.SparseArray;

public class a<T> {

	private final SparseArray<T> items;

	public a(SparseArray<T> items) {

		this.items = items;
	}

	/**
	 * The detected items.
	 */
	public SparseArray<T> a() {

		return items;
	}
}
