/*
 * A LinearLayout that wraps a support-library pager and shows one page per entry of a list that
 * grows one loader page at a time. Subclasses either give a layout id or build views in
 * getItemView, then bind them in setupView, and may supply a Loader and a PageIndicator. When the
 * adapter creates the last page, checkLoadNext runs the loader through Invoker, and its callback
 * appends the result to items and notifies the adapter. The fields items, nextPageIndex, isLoading
 * and noResult hold the paging state that setItems, reset and that callback share.
 */
package com.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorsavan.R;
import com.valmerel.ICancelableTask;
import com.valmerel.IProgressWatcher;
import com.valmerel.Loader;
import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public abstract class ViewPager<T> extends LinearLayout {

	public ViewPager(Context context) {
		super(context);
		init();
	}

	public void setOffscreenPageLimit(int limit) {
		pager.setOffscreenPageLimit(limit);
	}

	public T getItemAt(int index) {
		// Returns null only while no list is set; an index outside the list still throws from
		// List.get.
		return items == null ? null : items.get(index);
	}

	public void setPageTransformer(boolean reverseDrawingOrder, android.support.v4.view.ViewPager.PageTransformer transformer) {
		pager.setPageTransformer(reverseDrawingOrder, transformer);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private ICancelableTask task;
	private Loader<T> loader;
	private IProgressWatcher progressIndicator;
	/**
	 * Passed as the page size on every loadNext call; nothing here changes it.
	 */
	private int pageSize = 1;
	/**
	 * Incremented only after a non-empty result, so a failed or empty page is asked for again only
	 * after a reset.
	 */
	private int nextPageIndex;
	private boolean noResult;
	private boolean isLoading;

	List<T> items;

	PagerAdapter pagerAdapter;
	PageIndicator  pageIndicator;

	/**
	 * Every constructor calls this, so pager and pagerAdapter exist before any public method runs.
	 * getPageIndicator is asked once here, during construction.
	 */
	private void init() {
		pager = new android.support.v4.view.ViewPager(getContext());
		pagerAdapter = new PagerAdapter() {

			@Override
			public void destroyItem(android.view.ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			};

			@Override
			public CharSequence getPageTitle(int position) {
				return ViewPager.this.getPageTitle(position);
			}

			@Override
			public Object instantiateItem(android.view.ViewGroup container, int position) {
				View view;
				// A non-zero layout id wins, and getItemView is then never called; the view is
				// inflated without a parent and sized by addView below.
				int layoutId = getItemLayoutId();
				if (layoutId != 0) {
					LayoutInflater inflater = LayoutInflater.from(ViewPager.this.getContext());
					view = inflater.inflate(layoutId, null);
				}
				else {
					view = getItemView(position, items.get(position));
				}
				container.addView(view, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
				ViewPager.this.setupView(position, items.get(position), view);
				// Creating the last page asks for more, e.g. with 3 items, instantiating position
				// 2 calls checkLoadNext.
				if (position == items.size() - 1) {
					checkLoadNext();
				}
				// The position is stored under the genId key so getCurrentView can match children
				// to the current index.
				view.setTag(genId(), position);
				return view;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key object.
				return view == object;
			}

			@Override
			public int getCount() {
				return items == null ? 0 : items.size();
			}
		};
		pager.setAdapter(pagerAdapter);
		LinearLayout.LayoutParams layoutParamsPager = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		addView(pager, layoutParamsPager);

		pageIndicator = getPageIndicator();
		if (pageIndicator != null) {
			pageIndicator.setViewPager(pager);
		}
	}

	protected PageIndicator getPageIndicator() {
		return null;
	}

	protected String getPageTitle(int position) {
		return "title";
	}

	protected int genId() {
		return R.id.ralatedTag;
	}

	/**
	 * Returns null when no child carries the current index, e.g. before the pager has created that
	 * page.
	 */
	public View getCurrentView() {
		int cur = pager.getCurrentItem();
		int cnt = pager.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = pager.getChildAt(i);
			Object tag = child.getTag(genId());
			if (tag != null && tag instanceof Integer && ((Integer) tag).intValue() == cur) {
				return child;
			}
		}
		return null;
	}

	/**
	 * When an indicator is present, the listener goes to the indicator and not to the pager.
	 */
	public void setOnPageChangeListener(android.support.v4.view.ViewPager.OnPageChangeListener onPageChangeListener) {
		// An indicator listens to the pager itself and passes page changes on to this listener.
		if (pageIndicator != null) {
			pageIndicator.setOnPageChangeListener(onPageChangeListener);
		} else {
			pager.setOnPageChangeListener(onPageChangeListener);
		}
	}

	android.support.v4.view.ViewPager pager;

	protected void setupView(int position, T t, View view) {
	}

	public int getCurrentItemIndex() {
		return pager.getCurrentItem();
	}

	protected int getItemLayoutId() {
		return 0;
	}

	protected View getItemView(int position, T t) {
		return null;
	}

	protected Loader<T> getLoader() {
		return null;
	}

	/**
	 * The list is kept by reference and later grown with addAll, so it must accept additions.
	 * A pending load is cancelled and paging starts again from page 0.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		nextPageIndex = 0;
		if (task != null)
			task.cancel();
		isLoading = false;
		noResult = false;
		// Unlike reset, this starts a load right away when a loader is available.
		checkLoadNext();
	}

	public void setSelection(int index) {
		pager.setCurrentItem(index, true);
	}

	public void reset() {
		if (task != null) {
			task.cancel();
		}
		task = null;
		// Cleared in place, so the caller's list reference stays shared with this view.
		if (items != null)
			items.clear();
		nextPageIndex = 0;
		noResult = false;
		isLoading = false;
		// No load starts here; the next one begins when the last page is instantiated.
		refreshView();
	}

	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * The isLoading guard keeps at most one load in flight; once a load returns empty, nothing
	 * more loads until reset or setItems.
	 */
	private void checkLoadNext() {
		// The loader is fetched again on every call; a null loader means no loading at all.
		loader = getLoader();
		// Example: after pages 0 and 1 return items, nextPageIndex is 2. An empty page 2 sets
		// noResult, which blocks all further calls.
		if (loader != null && !isLoading && !noResult) {
			isLoading = true;
			task = Invoker.invoke(new Task<Void, List<T>>() {

				@Override
				public List<T> operate(Void... params) {
					// nextPageIndex is read when operate runs, not when the task is created.
					return loader.loadNext(nextPageIndex, pageSize);
				}

				@Override
				public void updateUI(List<T> result) {
					isLoading = false;
					if (result == null || result.size() == 0) {
						noResult = true;
					}
					else {
						nextPageIndex++;
						items.addAll(result);
						refreshView();
					}
				}
			}, progressIndicator != null ? progressIndicator : new IProgressWatcher() {

				@Override
				public void onTaskEnds() {
				}

				@Override
				public void onTaskBegins() {
				}

				@Override
				public void onInfo(String info) {
				}
			}, new Void[]{null});
		}
	}

	public void setProgressIndicator(IProgressWatcher progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

	/**
	 * Safe to call before init, when pagerAdapter is still null.
	 */
	public void refreshView() {
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
	}

}
