/*
 * Animates a horizontal page turn on a MyWebView in half-page steps. goNextPage and goPrePage
 * store the view, width and step in shared static fields, stop the opposite Timer and start their
 * own, whose tick scrolls by step and adds step to pageIndex until it reaches width, then stops
 * both timers.
 */
package com.sytarix.util;

public class Paging {
	
	private static Timer nextTimer;
	private static Timer preTimer;
	private static int pageIndex = 0;
	private static int width = 0;
	private static int step = 0;
	private static MyWebView reader;
	
	public synchronized static void goNextPage(final MyWebView _reader, int _width, 
			final int _currentPage)
	{
		// Resetting pageIndex is what lets a reused timer run a fresh turn; with width 800, step
		// is 400, so two ticks scroll 800 in total and the third tick stops.
		pageIndex = 0;
		width = _width;
		android.util.Log.d("JAVASCRIPT", "pageIndex = " + pageIndex);
		android.util.Log.d("JAVASCRIPT", "width = " + width);
		step = _width/2;
		reader = new MyWebView(_reader.getContext());
		reader = _reader;
		
		if (preTimer != null)
			preTimer.stop();
		// An existing timer is restarted as is, because its tick reads the static fields just
		// updated above.
		if (nextTimer != null) {
			nextTimer.start();
			return;
		}
		
		nextTimer = new Timer(40, new Runnable() {
			@Override
			public void run()
			{
				if (pageIndex < width) {
					reader.scrollBy(step, 0);
					pageIndex += step;
					android.util.Log.d("JAVASCRIPT", "pageIndex 22 = " + pageIndex);
					android.util.Log.d("JAVASCRIPT", "minh 23= " + reader.getContentWidth());
					android.util.Log.d("JAVASCRIPT", "minh 24= " + reader.getScrollX());
				} else {
					stopTimer(); 
				}
			}
		});

		nextTimer.start();
		
	}
	
	public synchronized static void goPrePage(final MyWebView _reader, int _width, 
			int _currentPage)
	{
		pageIndex = 0;
		width = _width;
		android.util.Log.d("JAVASCRIPT", "pageIndex = " + pageIndex);
		android.util.Log.d("JAVASCRIPT", "width = " + width);
		step = _width/2;
		reader = new MyWebView(_reader.getContext());
		reader = _reader;
		
		if (nextTimer != null)
			nextTimer.stop();
		if (preTimer != null) {
			preTimer.start();
			return;
		}
		
		preTimer = new Timer(40, new Runnable() {
			@Override
			public void run() {
				if (pageIndex < width) {
					reader.scrollBy(-step, 0);
					pageIndex += step;
					android.util.Log.d("JAVASCRIPT", "pageIndex = " + pageIndex);
				} else {
					stopTimer(); 
				}
			}
		});
		
		preTimer.start();
	}
	
	/**
	 * Stops both timers, whichever direction is running.
	 */
	private static void stopTimer()
	{
		if (preTimer != null)
			preTimer.stop();
		if (nextTimer != null) 
			nextTimer.stop();
	}
	
}
