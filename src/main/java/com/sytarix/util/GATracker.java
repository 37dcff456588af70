/*
 * Builds Google Analytics hits as maps of measurement keys and hands them to the tracker. They run
 * on the calling thread, or, after setAsynchronous(true), on one background thread that keeps them
 * in order. A screen view sets the tracker's screen name and sends in one block locked on the
 * tracker, so no other block locked on it can change the name between those two calls.
 */
package com.sytarix.util;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends screen views and UI events through a Google Analytics tracker.
 */
public class GATracker {

	public enum UIAction {
		CLICK
	}

	private final Tracker tracker;
	private boolean asynchronous = false;
	private ExecutorService executor;

	public GATracker(Tracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * With true, hits are sent from a background thread in the order they were tracked.
	 */
	public void setAsynchronous(boolean async) {
		asynchronous = async;
		if (async && executor == null)
			executor = Executors.newSingleThreadExecutor();
	}

	public void trackActivityView(final String viewName) {
		run(new Runnable() {
			@Override
			public void run() {
				synchronized (tracker) {
					tracker.setScreenName(viewName);
					Map<String, String> hit = new HashMap<String, String>();
					hit.put("&t", "screenview");
					tracker.send(hit);
				}
			}
		});
	}

	public void trackUIEvent(final UIAction action, final String label) {
		run(new Runnable() {
			@Override
			public void run() {
				Map<String, String> hit = new HashMap<String, String>();
				hit.put("&t", "event");
				hit.put("&ec", "UI");
				hit.put("&ea", action.name());
				hit.put("&el", label);
				tracker.send(hit);
			}
		});
	}

	/**
	 * Chooses per hit; turning asynchronous off keeps the executor, so a later true reuses it.
	 */
	private void run(Runnable hit) {
		if (asynchronous)
			executor.execute(hit);
		else
			hit.run();
	}
}
