package com.sytarix.util;

import android.webkit.WebSettings;

/**
 * Maps the reader's font size steps (0..5, 1 = normal) to the WebView text sizes of old systems.
 */
public class FontSize {

	@SuppressWarnings("deprecation")
	public static WebSettings.TextSize getTextSize(int size) {
		switch (size) {
		case 0:
			return WebSettings.TextSize.SMALLER;
		case 1:
			return WebSettings.TextSize.NORMAL;
		case 2:
		case 3:
			return WebSettings.TextSize.LARGER;
		default:
			return size < 0 ? WebSettings.TextSize.SMALLEST : WebSettings.TextSize.LARGEST;
		}
	}
}
