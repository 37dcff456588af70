/*
 * Repeats a task on the main looper by reposting one Runnable after each run until stopped.
 */
package com.sytarix.util;

import android.os.Looper;

/**
 * Runs a task on the main thread every interval milliseconds between start() and stop().
 */
public class Timer {
	private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
	private final int interval;
	private final Runnable task;
	private boolean running = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running)
				return;
			task.run();
			// Checked again so a task that calls stop() isn't rescheduled.
			if (running)
				handler.postDelayed(this, interval);
		}
	};

	public Timer(int interval, Runnable task) {
		this.interval = interval;
		this.task = task;
	}

	public void start() {
		// Clearing first keeps a second start() from running two chains.
		stop();
		running = true;
		handler.postDelayed(tick, interval);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
