/*
 * Stand-in for ToggleButton of the zcw togglebutton library, written from this project's calls
 * (not the library's code): an on/off switch drawn as a rounded track with a round knob.
 */
package com.zcw.togglebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private boolean toggleOn;
	private boolean animate;
	/** Knob place from 0 (off, left) to 1 (on, right). */
	private float position;
	private ValueAnimator animator;
	private OnToggleChanged listener;

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	/** Sets the state without telling the listener. */
	public void setToggleOn() {
		setState(true);
	}

	/** Sets the state without telling the listener. */
	public void setToggleOff() {
		setState(false);
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		this.listener = listener;
	}

	/** A tap flips the state and then tells the listener the new one. */
	@Override
	public boolean performClick() {
		setState(!toggleOn);
		if (listener != null) {
			listener.onToggle(toggleOn);
		}
		return super.performClick();
	}

	private void setState(boolean on) {
		toggleOn = on;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		float target = on ? 1f : 0f;
		if (animate && isAttachedToWindow()) {
			animator = ValueAnimator.ofFloat(position, target);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					position = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		} else {
			position = target;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = height / 2;
		track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
		paint.setColor(toggleOn ? 0xFF4EBB7F : 0xFFDADBDA);
		canvas.drawRoundRect(track, radius, radius, paint);
		paint.setColor(Color.WHITE);
		float knobX = track.left + radius + position * (width - 2 * radius);
		canvas.drawCircle(knobX, track.centerY(), radius * 0.85f, paint);
	}
}
