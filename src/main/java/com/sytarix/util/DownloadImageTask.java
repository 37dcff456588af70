package com.sytarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL into an ImageView; the default drawable shows until it arrives and
 * stays when the load fails. With fitView the image is stretched over the whole view.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private final ImageView imageView;
	private final Drawable defaultImage;
	private final boolean fitView;

	public DownloadImageTask(ImageView imageView, Context context, Drawable defaultImage, boolean fitView) {
		this.imageView = imageView;
		this.defaultImage = defaultImage;
		this.fitView = fitView;
	}

	@Override
	protected void onPreExecute() {
		if (imageView != null && defaultImage != null)
			imageView.setImageDrawable(defaultImage);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		if (urls.length == 0 || urls[0] == null || urls[0].isEmpty())
			return null;
		try {
			InputStream in = new URL(urls[0]).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null || imageView == null)
			return;
		if (fitView)
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageBitmap(bitmap);
	}
}
