/*
 * Stand-in for ExpandableRelativeLayout of the aakira expandable-layout library, written from this
 * project's calls (not the library's code): a RelativeLayout whose height moves between its
 * content height and zero.
 */
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {
	private static final int DURATION_MS = 300;

	private boolean expanded = true;
	private ValueAnimator animator;

	public ExpandableRelativeLayout(Context context) {
		this(context, null);
	}

	public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The state reached after the last move ended: while a move runs, it still tells the state
	 * from before.
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/** Starts the move to the other state; ignored while a move runs. */
	public void toggle() {
		if (animator != null)
			return;
		if (expanded)
			collapse();
		else
			expand();
	}

	public void expand() {
		int target = 0;
		if (isLaidOut()) {
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			target = getMeasuredHeight();
		}
		move(target, true);
	}

	public void collapse() {
		move(0, false);
	}

	/** Not yet laid out, the state is set at once; else the height moves and the state follows. */
	private void move(int targetHeight, final boolean expand) {
		if (animator != null) {
			animator.cancel();
		}
		if (!isLaidOut()) {
			expanded = expand;
			setHeight(expand ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
			return;
		}
		final ValueAnimator move = ValueAnimator.ofInt(getHeight(), targetHeight);
		move.setDuration(DURATION_MS);
		move.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeight((Integer) animation.getAnimatedValue());
			}
		});
		move.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (animator == move)
					animator = null;
				expanded = expand;
				if (expand)
					setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		animator = move;
		move.start();
	}

	private void setHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		} else {
			params.height = height;
			setLayoutParams(params);
		}
	}
}
