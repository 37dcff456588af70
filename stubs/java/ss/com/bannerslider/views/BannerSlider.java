/*
 * Stand-in for BannerSlider of the bannerslider library, written from this project's calls (not
 * the library's code): a swipeable pager with one picture per added banner.
 */
package ss.com.bannerslider.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.events.OnBannerClickListener;

public class BannerSlider extends FrameLayout {
	private final List<Banner> banners = new ArrayList<>();
	private final PagerAdapter adapter;
	private OnBannerClickListener onBannerClickListener;

	public BannerSlider(Context context) {
		this(context, null);
	}

	public BannerSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewPager pager = new ViewPager(context);
		adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return banners.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView image = new ImageView(container.getContext());
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onBannerClickListener != null)
							onBannerClickListener.onClick(position);
					}
				});
				banners.get(position).showIn(image);
				container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		};
		pager.setAdapter(adapter);
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnBannerClickListener(OnBannerClickListener onBannerClickListener) {
		this.onBannerClickListener = onBannerClickListener;
	}

	public void addBanner(Banner banner) {
		banners.add(banner);
		adapter.notifyDataSetChanged();
	}
}
