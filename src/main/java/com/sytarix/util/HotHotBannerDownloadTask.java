/*
 * Fetches and decodes a banner bitmap off the main thread, then, back on the main thread, shows it
 * in the banner view or hides the view.
 */
package com.sytarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a hot-hot banner from its address into the view; the view is hidden when there is no
 * banner or it cannot be loaded.
 */
public class HotHotBannerDownloadTask extends AsyncTask<String, Void, Bitmap> {
	private HotHotBannerImage imageView;
	private Context context;

	public HotHotBannerDownloadTask(HotHotBannerImage imageView, Context context) {
		this.imageView = imageView;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		if (urls.length == 0 || urls[0] == null || urls[0].isEmpty()) return null;
		try {
			// Only spaces are escaped; other characters pass as given.
			InputStream in = new URL(urls[0].replace(" ", "%20")).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closed even when decoding throws; an undecodable stream gives null and so hides
				// the banner.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			// GONE also frees the banner's layout space.
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
