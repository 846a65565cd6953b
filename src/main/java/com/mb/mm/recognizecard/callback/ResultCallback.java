package com.mb.mm.recognizecard.callback;

import com.google.android.gms.d.a.c;

/**
 * callback listener for card recognition result
 */

public interface ResultCallback {

	/**
	 * Called once per recognition with the recognized number and its text block.
	 */
	void onResult(String text, c block);

}
