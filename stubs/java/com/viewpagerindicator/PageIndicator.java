/*
 * Stand-in for the PageIndicator interface of the ViewPagerIndicator library, written from this
 * project's calls (not the library's code).
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator {
	/** Binds the indicator to the pager whose pages it shows. */
	void setViewPager(ViewPager view);

	/** Listener told of page changes seen through the indicator. */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
