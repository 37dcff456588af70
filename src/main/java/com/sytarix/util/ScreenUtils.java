package com.sytarix.util;

import android.content.Context;

/**
 * Converts between density independent pixels and screen pixels.
 */
public class ScreenUtils {

	private static float density(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static float convertDpToPx(float dp, Context context) {
		return dp * density(context);
	}

	/**
	 * Screen pixels to density independent pixels.
	 */
	public static float getDensityIndependentValue(float px, Context context) {
		return px / density(context);
	}

	/**
	 * Density independent pixels to screen pixels.
	 */
	public static float getDensityDependentValue(float dp, Context context) {
		return dp * density(context);
	}
}
