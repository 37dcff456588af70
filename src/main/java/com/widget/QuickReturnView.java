/*
 * Pins a header view over a scrolling child and slides it with the scroll offset. The header hides
 * as content scrolls up and comes back as soon as the user scrolls down. Both children are added
 * through setters, and the last layout pass caches the scroll range and header height. A
 * three-state machine in onScrollChanged turns the current scroll position into a vertical
 * translation for the header.
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.valmerel.IOnScrollChanged;

public class QuickReturnView extends FrameLayout implements IOnScrollChanged {

	View scrollView;
	View quickReturnView;
	/**
	 * Lowest rawY seen while the header was off screen; the returning state measures how far the
	 * user has scrolled back from it.
	 */
	private int minRawY = 0;
	private int state = STATE_ONSCREEN;
	private static final int STATE_ONSCREEN = 0;
	private static final int STATE_OFFSCREEN = 1;
	private static final int STATE_RETURNING = 2;
	private int cachedVerticalScrollRange;
	private int quickReturnHeight;

	public QuickReturnView(Context context) {
		super(context);
		init();
	}

	public QuickReturnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public QuickReturnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setQuickReturnView(View child) {
		quickReturnView = child;
		addView(child);
	}

	public void setScrollView(View child) {
		scrollView = child;
		addView(scrollView);
		// Each call adds another layout listener. Children added later draw above earlier ones in
		// a FrameLayout.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// Runs before the cache is refreshed, so this pass uses the range and
						// height from the previous layout.
						QuickReturnView.this.onScrollChanged();
						cachedVerticalScrollRange = computeVerticalScrollRange();
						quickReturnHeight = quickReturnView == null ? 0
								: quickReturnView.getHeight();
					}
				});
	}

	/**
	 * Constructors start empty; children come only from setQuickReturnView and setScrollView.
	 */
	private void init() {
		removeAllViews();

	}

	/**
	 * Forwards every scroll change of a ScrollView to the IOnScrollChanged set through
	 * setCallbacks.
	 */
	private class ObservableScrollView extends ScrollView {

		private IOnScrollChanged mCallbacks;

		public ObservableScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ObservableScrollView(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);

			if (mCallbacks != null) {
				mCallbacks.onScrollChanged();
			}
		}

		public int computeVerticalScrollRange() {
			return super.computeVerticalScrollRange();
		}

		public void setCallbacks(IOnScrollChanged listener) {
			mCallbacks = listener;
		}

	}

	public View getPlaceHolderView() {
		return this;
	}

	public int computeVerticalScrollRange() {
		// A scroll view scrolls over the height of its content, not its own.
		if (scrollView instanceof ScrollView && ((ScrollView) scrollView).getChildCount() > 0)
			return ((ScrollView) scrollView).getChildAt(0).getBottom();
		return scrollView.getHeight();
	}

	@Override
	public void onScrollChanged() {
		// rawY is this view's top minus the scroll offset, capped at the largest offset the
		// content allows. Example: top 0, scrollY 150 and room to scroll gives rawY -150.
		int rawY = getPlaceHolderView().getTop()
				- Math.min(
						cachedVerticalScrollRange - scrollView.getHeight(),
						scrollView.getScrollY());
		int translationY = 0;
		switch (state) {
		case STATE_OFFSCREEN:
			if (rawY <= minRawY) {
				minRawY = rawY;
			} else {
				state = STATE_RETURNING;
			}
			translationY = rawY;
			break;

		case STATE_ONSCREEN:
			// Example with a header height of 100: rawY -50 keeps it on screen at -50; rawY -150
			// moves to off screen with minRawY -150.
			if (rawY < -quickReturnHeight) {
				state = STATE_OFFSCREEN;
				minRawY = rawY;
			}
			translationY = rawY;
			break;

		case STATE_RETURNING:
			// Example: minRawY -300, header 100, rawY -260 gives -60, partly shown. At rawY -190
			// the value 10 is capped to 0 and minRawY becomes -290, so the header stays fully
			// shown.
			translationY = rawY - minRawY - quickReturnHeight;
			if (translationY > 0) {
				translationY = 0;
				minRawY = rawY - quickReturnHeight;
			}

			if (rawY > 0) {
				state = STATE_ONSCREEN;
				translationY = rawY;
			}

			if (translationY < -quickReturnHeight) {
				state = STATE_OFFSCREEN;
				minRawY = rawY;
			}
			break;
		}

		System.out.println("TranslationY " + translationY);
		 if(quickReturnView != null)
		quickReturnView.setTranslationY(translationY);
	}

}
