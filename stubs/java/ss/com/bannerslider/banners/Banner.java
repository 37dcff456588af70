/*
 * Stand-in for Banner of the bannerslider library, written from this project's calls (not the
 * library's code): one slide, able to put its picture into an ImageView.
 */
package ss.com.bannerslider.banners;

import android.widget.ImageView;

public abstract class Banner {
	public abstract void showIn(ImageView imageView);
}
