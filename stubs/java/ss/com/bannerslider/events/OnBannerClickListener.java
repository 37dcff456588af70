/*
 * Stand-in for OnBannerClickListener of the bannerslider library, written from this project's
 * calls (not the library's code).
 */
package ss.com.bannerslider.events;

public interface OnBannerClickListener {
	/** position: index of the tapped banner, in the order the banners were added. */
	void onClick(int position);
}
