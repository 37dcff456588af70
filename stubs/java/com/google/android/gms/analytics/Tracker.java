/*
 * Stand-in for Tracker of Google Analytics, written from this project's calls (not the library's
 * code). Hits go nowhere but the log; the tracker keeps the parameters set on it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> params = new HashMap<>();

	Tracker() {
	}

	public synchronized void set(String key, String value) {
		params.put(key, value);
	}

	public synchronized String get(String key) {
		return params.get(key);
	}

	/** Kept under "&cd" and sent with the following hits. */
	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	/** Logs the tracker's parameters together with the hit's. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<>(params);
		all.putAll(hit);
		Log.d("Tracker", "hit " + all);
	}
}
