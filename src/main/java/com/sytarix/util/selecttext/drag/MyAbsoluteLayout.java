/*
 * Places each child at the absolute x and y held in its LayoutParams, as AbsoluteLayout does, and
 * keeps every child on this class's own LayoutParams type. Children added without params get
 * defaults, XML attributes are read into the type, and params of any other type are copied into
 * it.
 */
package com.sytarix.util.selecttext.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * A layout that places each child at the x/y of its LayoutParams (android:layout_x and
 * android:layout_y in XML).
 */
@SuppressWarnings("deprecation")
public class MyAbsoluteLayout extends AbsoluteLayout {

	public MyAbsoluteLayout(Context context) {
		super(context);
	}

	public MyAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A child added with no params gets wrap-content size at the top-left corner, x 0 and y 0.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false for any other params type makes ViewGroup convert them through the copy
		// overload below before the child is added.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {

		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
