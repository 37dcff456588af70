/*
 * Shows the signed-in account's avatar in a circular image view. Every constructor first sets a
 * placeholder. It then uses the bitmap cached in the static field or, when account info exists,
 * downloads the avatar URL in the background. A successful download fills the cache, so views
 * created later show the avatar at once.
 */
package com.sytarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sytarix.komo.R;
import com.sytarix.model.SessionInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;

public class CircleImageViewUser extends CircleImageView {
	/**
	 * Shared by all instances and written only in onPostExecute on the main thread; views created
	 * before the first download finishes each start their own download.
	 */
	public static Bitmap currentUserBitmap = null;
	public CircleImageViewUser(Context context) {
		super(context);
		setCurrentUserIcon();
	}

	public CircleImageViewUser(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCurrentUserIcon();
	}

	public CircleImageViewUser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCurrentUserIcon();
	}

	private void setCurrentUserIcon(){
		setImageResource(R.drawable.komo_no_avatar);
		if(currentUserBitmap!=null){
			setImageBitmap(currentUserBitmap);
		}else{
			if(SessionInfo.accountInfo!=null){
		    	DownloadUserImageTask imgLoader = new DownloadUserImageTask(CircleImageViewUser.this);
		    	imgLoader.execute(SessionInfo.accountInfo.getUrl_avatar());
			}
		}
	}

	private class DownloadUserImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		private DownloadUserImageTask(final ImageView itm) {
			bmImage = itm;
		}
		@Override
		protected Bitmap doInBackground(String... urls) {
			// A failed open or decode returns null and leaves the placeholder; the stream is
			// closed even when decoding throws.
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				final InputStream in = new URL(urldisplay).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {		
			if(result!=null){
				currentUserBitmap = result;
				bmImage.setImageBitmap(result);
			}
		}
	}
}
