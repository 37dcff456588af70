package com.sytarix.util;

import android.content.Context;

/**
 * Reads the values that Common.savePreferences writes.
 */
public class PreferenceUtils {

	public static String getString(Context context, String key, String defaultValue) {
		return Common.readPreferences(context, key, defaultValue);
	}
}
