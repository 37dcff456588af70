/*
 * Stand-in for SnappySmoothScroller of the nshmura snappy-smooth-scroller library, written from
 * this project's calls (not the library's code): a LinearSmoothScroller that puts the target item
 * where its SnapType says, with a padding, and seeks towards an item not yet laid out within a
 * given time.
 */
package com.nshmura.snappysmoothscroller;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;

public class SnappySmoothScroller extends LinearSmoothScroller {

	/** Tells which way a position lies from the current scroll place. */
	public interface ScrollVectorDetector {
		PointF computeScrollVectorForPosition(int targetPosition);
	}

	private SnapType snapType = SnapType.VISIBLE;
	private int snapPadding;
	private int seekDuration;
	private ScrollVectorDetector scrollVectorDetector;

	public SnappySmoothScroller(Context context) {
		super(context);
	}

	@Override
	public PointF computeScrollVectorForPosition(int targetPosition) {
		return scrollVectorDetector == null ? null : scrollVectorDetector.computeScrollVectorForPosition(targetPosition);
	}

	@Override
	protected void updateActionForInterimTarget(Action action) {
		super.updateActionForInterimTarget(action);
		if (seekDuration > 0 && action.getDuration() > 0) {
			action.setDuration(seekDuration);
		}
	}

	@Override
	public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
		switch (snapType) {
			case START:
				return boxStart - viewStart + snapPadding;
			case END:
				return boxEnd - viewEnd - snapPadding;
			case CENTER:
				return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
			default:
				return super.calculateDtToFit(viewStart - snapPadding, viewEnd + snapPadding, boxStart, boxEnd, SNAP_TO_ANY);
		}
	}

	public static class Builder {
		private int position;
		private SnapType snapType = SnapType.VISIBLE;
		private int snapPadding;
		private int seekDuration;
		private ScrollVectorDetector scrollVectorDetector;

		public Builder setPosition(int position) {
			this.position = position;
			return this;
		}

		public Builder setSnapType(SnapType snapType) {
			this.snapType = snapType;
			return this;
		}

		/** Gap in pixels kept between the item and the list edge for START, END and VISIBLE. */
		public Builder setSnapPadding(int snapPadding) {
			this.snapPadding = snapPadding;
			return this;
		}

		/** Milliseconds for each seek step towards an item not laid out yet. */
		public Builder setSeekDuration(int seekDuration) {
			this.seekDuration = seekDuration;
			return this;
		}

		public Builder setScrollVectorDetector(ScrollVectorDetector scrollVectorDetector) {
			this.scrollVectorDetector = scrollVectorDetector;
			return this;
		}

		public SnappySmoothScroller build(Context context) {
			SnappySmoothScroller scroller = new SnappySmoothScroller(context);
			scroller.setTargetPosition(position);
			scroller.snapType = snapType;
			scroller.snapPadding = snapPadding;
			scroller.seekDuration = seekDuration;
			scroller.scrollVectorDetector = scrollVectorDetector;
			return scroller;
		}
	}
}
