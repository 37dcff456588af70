package com.sytarix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sytarix.komo.RenderActivity;

/**
 * The view over the page that shows a turning page. It belongs to the reader that owns it.
 */
public class PageCurlView extends View {

	private RenderActivity reader;

	public PageCurlView(Context context) {
		super(context);
	}

	public PageCurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageCurlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setReader(RenderActivity reader) {
		this.reader = reader;
	}
}
