/*
 * Stand-in for RatingBar of the whinc ratingbar library, written from this project's calls (not
 * the library's code): a row of five stars showing a count, set by a tap on a star or by a drag.
 */
package com.whinc.widget.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class RatingBar extends LinearLayout {
	private static final int MAX_COUNT = 5;

	private int count;
	private boolean clickRating = true;
	private boolean touchRating = true;

	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < MAX_COUNT; i++) {
			final int value = i + 1;
			ImageView star = new ImageView(context);
			star.setAdjustViewBounds(true);
			star.setScaleType(ImageView.ScaleType.FIT_CENTER);
			star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickRating)
						setCount(value);
				}
			});
			addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		setCount(0);
	}

	/** Shows the given number of filled stars; values are kept within 0..5. */
	public void setCount(int count) {
		this.count = Math.max(0, Math.min(MAX_COUNT, count));
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i < this.count
					? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
		}
	}

	public int getCount() {
		return count;
	}

	/** Whether a tap on a star sets the count to that star. */
	public void setClickRating(boolean clickRating) {
		this.clickRating = clickRating;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setClickable(clickRating);
		}
	}

	/** Whether dragging across the bar sets the count to the star under the finger. */
	public void setTouchRating(boolean touchRating) {
		this.touchRating = touchRating;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return touchRating && event.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchRating || getWidth() == 0) {
			return super.onTouchEvent(event);
		}
		setCount((int) (event.getX() * MAX_COUNT / getWidth()) + 1);
		return true;
	}
}
