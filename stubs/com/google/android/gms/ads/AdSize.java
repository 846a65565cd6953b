/*
 * Stand-in for the Google Mobile Ads SDK's ad size, which no registry here serves.
 */
package com.google.android.gms.ads;

public class AdSize {

	/**
	 * The banner, 320 x 50 dp.
	 */
	public static final AdSize a = new AdSize(320, 50);

	final int width;
	final int height;

	AdSize(int width, int height) {

		this.width = width;
		this.height = height;
	}
}
