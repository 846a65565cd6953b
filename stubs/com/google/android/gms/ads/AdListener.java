/*
 * Stand-in for the Google Mobile Ads SDK's ad listener, which no registry here serves. The stand-in
 * AdView calls none of these.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void a() {

	}

	public void b() {

	}

	public void c() {

	}

	public void d() {

	}

	public void onAdFailedToLoad(int errorCode) {

	}
}
