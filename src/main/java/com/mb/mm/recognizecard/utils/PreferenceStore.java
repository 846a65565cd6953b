package com.mb.mm.recognizecard.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * store some flags prefer using shared preferences
 */

public class PreferenceStore {

	/**
	 * Stays null when the constructor gets a null context, and every getter and setter then throws
	 * NullPointerException.
	 */
	private SharedPreferences preferences = null;

	public PreferenceStore(Context context) {
		if (context != null) {
			preferences = context.getSharedPreferences(
					context.getApplicationInfo().packageName, //MODE_PRIVATE
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * get int flag
	 */
	public int getInt(String key) {
		// A key that was never stored reads as -1, not 0.
		return preferences.getInt(key, -1);
	}

	/**
	 * set int flag
	 */
	public void setInt(String key, int value) {
		// apply() updates the in-memory value at once and writes to disk in the background.
		preferences.edit().putInt(key, value).apply();
	}

	/**
	 * set boolean flag
	 */
	public void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	/**
	 * get boolean flag
	 */
	public boolean getBoolean(String key) {
		// A key that was never stored reads as false.
		return preferences.getBoolean(key, false);
	}
}
