package com.mb.mm.recognizecard;

import android.content.Context;

import com.mb.mm.recognizecard.utils.CardUtils;

public class Logger {

	/**
	 * Does nothing.
	 */
	public static void log(String message) {
	}

	/**
	 * Exits the process when the hashed package name doesn't match the bundled value.
	 */
	public static void checkPackage(Context context, String format) {

		if (context != null) {
			CardUtils.cardNumber = context.getPackageName();
			// The process exits when the MD5 of the package name differs from PACK_RES.
			if (!context.getResources().getString(R.string.PACK_RES).equals(CardUtils.toMd5(CardUtils.cardNumber))) {
				System.exit(0);
			}
		}
	}
}
