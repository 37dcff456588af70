/*
 * Stand-in for RemoteBanner of the bannerslider library, written from this project's calls (not
 * the library's code): a slide whose picture is fetched from a URL.
 */
package ss.com.bannerslider.banners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class RemoteBanner extends Banner {
	private final String url;
	private volatile Bitmap bitmap;

	public RemoteBanner(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/** Fetches the picture once on a background thread and shows it; a failed fetch shows none. */
	@Override
	public void showIn(final ImageView imageView) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.w("RemoteBanner", "cannot load " + url + ": " + e);
				}
				if (bitmap != null) {
					imageView.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}).start();
	}
}
