/*
 * Stand-in for GoogleAnalytics, written from this project's calls (not the library's code).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/** configResId: the tracker's XML settings, which this stand-in does not need. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
