/*
 * Crop settings and result callback that PhotoUtil reads when cropping a photo.
 */
package com.lorsavan;

import android.graphics.Bitmap;

public interface ICropImageSpec {

	int realHeightWish();

	int realWidthWish();

	int aspectY();

	int aspectX();

	void OnGotImage(Bitmap bitmap, String filePath);

	int compressLevel();

}
