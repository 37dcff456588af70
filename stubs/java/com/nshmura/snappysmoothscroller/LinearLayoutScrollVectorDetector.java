/*
 * Stand-in for LinearLayoutScrollVectorDetector of the nshmura snappy-smooth-scroller library,
 * written from this project's calls (not the library's code).
 */
package com.nshmura.snappysmoothscroller;

import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;

/** Asks a LinearLayoutManager (or GridLayoutManager) which way a position lies. */
public class LinearLayoutScrollVectorDetector implements SnappySmoothScroller.ScrollVectorDetector {
	private final LinearLayoutManager layoutManager;

	public LinearLayoutScrollVectorDetector(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public PointF computeScrollVectorForPosition(int targetPosition) {
		return layoutManager.computeScrollVectorForPosition(targetPosition);
	}
}
