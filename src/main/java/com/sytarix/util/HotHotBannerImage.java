/*
 * Sizes an image view to the full offered width and a height in the drawable's own aspect ratio.
 */
package com.sytarix.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Banner of a hot-hot item: fills the width and takes the height the picture's ratio asks for.
 */
public class HotHotBannerImage extends ImageView {
	public HotHotBannerImage(Context context) {
		super(context);
	}

	public HotHotBannerImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HotHotBannerImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Without a drawable or with zero width the ratio can't be computed, so normal measuring
		// applies.
		if (d == null || d.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Multiplying first keeps precision: width 1080 with a 600x200 drawable gives 1080*200/600
		// = 360.
		int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
