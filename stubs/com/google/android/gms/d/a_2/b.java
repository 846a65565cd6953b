/*
 * Stand-in for Google Play services' text-recognizer API, which no registry here serves: the
 * processor that receives a recognizer's detections.
 */
package com.google.android.gms.d.a_2;

public interface b<T> {

	/**
	 * Receives the detections of one frame.
	 */
	void a(a<T> detections);

	/**
	 * Called when the recognizer is released.
	 */
	void a();
}
