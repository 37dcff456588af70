/*
 * Supplies what an image load needs: the target ImageView, its source, a default drawable, and
 * sizes.
 */
package com.valmerel;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface IImageView {
	public Drawable defaultImage();

	public int widthDimenResourceId();

	public int heightDimenResourceId();

	public int realWidth();

	public int realHeight();

	public ImageView provide();

	public String imageSource();
}
