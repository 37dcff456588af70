/*
 * Stand-in for AVLoadingIndicatorView of the wang avi library, written from this project's calls
 * (not the library's code): three dots that pulse one after another while the view is shown.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
	private static final int DOTS = 3;
	private static final long CYCLE_MS = 750;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AVLoadingIndicatorView(Context context) {
		this(context, null);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The colour is fixed here and attrs goes unread, unlike the library's view, which takes
		// its indicator style and colour from XML attributes.
		paint.setColor(0xFF999999);
	}

	public void show() {
		setVisibility(VISIBLE);
		invalidate();
	}

	public void hide() {
		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = (float) getWidth() / DOTS;
		float maxRadius = Math.min(cell / 2, getHeight() / 2f) * 0.8f;
		float phase = (SystemClock.uptimeMillis() % CYCLE_MS) / (float) CYCLE_MS;
		for (int i = 0; i < DOTS; i++) {
			double angle = Math.PI * (phase + (float) i / DOTS);
			float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(angle));
			canvas.drawCircle(cell * i + cell / 2, getHeight() / 2f, maxRadius * scale, paint);
		}
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
