/*
 * Static wrapper over one private SharedPreferences file. init must be called with a Context
 * first; until then set does nothing and get returns the default. The value type is chosen from
 * the runtime class of the value passed or the default.
 */
package com.lorsavan;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {

	static Context context;
	final static String PREF_FILE_NAME = "pref.xml";

	public static void init(Context context) {
		Pref.context = context;
	}

	/**
	 * null removes the key; values other than String, Boolean, Integer or Float are silently
	 * skipped; each write is committed synchronously.
	 */
	public static void set(String key, Object val) {
		SharedPreferences sp = getPref(true);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (val == null) {
				edit.remove(key).commit();
			} else if (val instanceof String) {
				edit.putString(key, (String) val).commit();
			} else if (val instanceof Boolean) {
				edit.putBoolean(key, (Boolean) val).commit();
			} else if (val instanceof Integer) {
				edit.putInt(key, (Integer) val).commit();
			} else if (val instanceof Float) {
				edit.putFloat(key, (Float) val).commit();
			}
		}
	}

	/**
	 * The default's class picks the getter, so a missing key, a null default or an unsupported
	 * type returns the default unchanged; a stored value of another type makes SharedPreferences
	 * throw ClassCastException.
	 */
	public static <T> T get(String key, T defaultVal) {
		SharedPreferences sp = getPref(false);
		if (sp != null) {
			if (sp.contains(key)) {
				if (defaultVal instanceof String) {
					defaultVal = (T) sp.getString(key, (String) defaultVal);
				} else if (defaultVal instanceof Boolean) {
					defaultVal = (T) (Boolean) sp.getBoolean(key,
							(Boolean) defaultVal);
				} else if (defaultVal instanceof Integer) {
					defaultVal = (T) (Integer) sp.getInt(key,
							(Integer) defaultVal);
				} else if (defaultVal instanceof Float) {
					defaultVal = (T) (Float) sp.getFloat(key,
							(Float) defaultVal);
				}
			}
		}
		return defaultVal;
	}

	private static SharedPreferences getPref(boolean write) {
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

}
