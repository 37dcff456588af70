/*
 * Shows a list of T in a platform list view and, when a subclass enables it, in a grid that shares
 * one adapter over the items field. Only one of the two is visible at a time, chosen by
 * currentMode. Subclasses supply the row layouts, row binding, header, footer and a Loader.
 * Binding the last row starts an asynchronous load of the next page through Invoker. Its result is
 * appended to items, and the observer is told the new count. The flags isLoading and noResult and
 * the counter nextPageIndex, all shared with setItems and reset, control when another page may be
 * requested.
 */
package com.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lorsavan.R;
import com.valmerel.ICancelableTask;
import com.valmerel.IProgressWatcher;
import com.valmerel.Loader;
import com.valmerel.PaginatedLoader;
import com.ralnotec.Invoker;
import com.ralnotec.Task;

import java.util.ArrayList;
import java.util.List;

public abstract class ListView<T> extends FrameLayout {

	public android.widget.ListView listView;
	List<T> items;
	BaseAdapter baseAdapter;
	OnItemClicked<T> onItemClicked;
	OnItemLongClicked<T> onItemLongClicked;
	Loader<T> loader;
	IProgressWatcher progressIndicator;
	/**
	 * isLoading blocks a second request while one is running; noResult stops all further paging
	 * once a page comes back empty or null.
	 */
	boolean isLoading = false;
	boolean noResult = false;
	int pageSize = 10;
	/**
	 * Starts at -1, but setItems and reset set it to 0. It is raised by one only after a non-empty
	 * page arrives.
	 */
	int nextPageIndex = -1;
	public GridView gridView;
	private DisplayMode currentMode = DisplayMode.List;
	int selectedIndex = -1;
	private OnItemsObserverListerner observerListerner;
	private ICancelableTask task;

	/**
	 * The hooks getHeaderView, getFooterView, supportGridMode and getGridColumnWidthDimenId are
	 * called from here, before a subclass's own field initializers and constructor body run.
	 * Overrides must therefore not rely on subclass fields.
	 */
	public ListView(Context context) {
		super(context);
		listView = new android.widget.ListView(context);
		setListViewBackgroundColor(Color.TRANSPARENT);
		setListViewBackgroudCache(Color.TRANSPARENT);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// One adapter instance backs both the list and the grid, so notifyDataSetChanged on it
		// refreshes whichever is visible.
		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				if (convertView != null)
					view = convertView;
				else {

					// A new row is inflated from the layout of the current mode; a recycled
					// convertView is reused as is and only re-bound.
					view = LayoutInflater.from(getContext()).inflate(
							isShowList() ? getItemLayoutId()
									: getItemGridLayoutId(), null);
				}
				// getCount returns 0 while items is null, so the platform never asks for a row
				// before items is set.
				T data = items.get(position);
				if (isShowList())
					setupItem(position, data, view);
				else
					setupGridItem(position, data, view);
				// reaching the last row triggers loading of the next page
				if (position == items.size() - 1) {
					checkLoadNext();
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public int getCount() {
				return items == null ? 0 : items.size();
			}
		};
		final View headerView = getHeaderView();
		if (headerView != null) {
			// Passing false makes the header unselectable, so it does not produce item clicks.
			listView.addHeaderView(headerView, null, false);
		}
		View footerView = getFooterView();
		if (footerView != null) {
			listView.addFooterView(footerView, null, false);
		}
		// Positions from the platform list include the header row, so click handlers subtract one
		// to get an index into items. The grid has no header; its positions are used unchanged.
		final boolean hasHeader = headerView != null;
		listView.setAdapter(baseAdapter);
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (onItemClicked != null) {
					if (hasHeader && parent == listView)
						position -= 1;
					onItemClicked.clicked(position, getItemAt(position));
				}
			}
		};
		listView.setOnItemClickListener(onItemClickListener);

		AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean result = false;
				if (onItemLongClicked != null) {
					if (hasHeader && parent == listView)
						position -= 1;
					result = onItemLongClicked.longClicked(position, getItemAt(position), view);
				}
				return result;
			}
		};
		listView.setOnItemLongClickListener(onItemLongClickListener);

		// Without grid support gridView stays null, and every method that touches it checks for
		// that first.
		if (supportGridMode()) {
			gridView = new GridView(context);
			gridView.setOnItemClickListener(onItemClickListener);
			gridView.setOnItemLongClickListener(onItemLongClickListener);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setNumColumns(GridView.AUTO_FIT);

			gridView.setColumnWidth(getResources().getDimensionPixelSize(
					getGridColumnWidthDimenId()));
			gridView.setAdapter(baseAdapter);
			gridView.setVisibility(View.GONE);
			addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		// The list starts visible and the grid hidden, matching the initial List mode.
		showList();
	}

	protected View getFooterView() {
		return null;
	}

	public boolean isShowList(){
		return DisplayMode.List == currentMode;
	}
	public void setObserverListerner(OnItemsObserverListerner observerListerner) {
		this.observerListerner = observerListerner;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		listView.setOnScrollListener(onScrollListener);
		if (gridView != null)
			gridView.setOnScrollListener(onScrollListener);
	}

	protected int getGridColumnWidthDimenId() {
		return R.dimen.grid_item_width;
	}

	public void showList() {
		currentMode = DisplayMode.List;
		listView.setVisibility(View.VISIBLE);
		if (gridView != null)
			gridView.setVisibility(View.GONE);
	}

	/**
	 * The position goes unchanged to both views, so in the list it counts a header row if one
	 * exists.
	 */
	public void setSelectionIndex(int position) {
		listView.setSelection(position);
		if (gridView != null)
			gridView.setSelection(position);
	}

	/**
	 * Does nothing when the subclass does not enable grid mode, so currentMode stays List.
	 */
	public void showGrid() {
		if (supportGridMode()) {
			currentMode = DisplayMode.Grid;
			listView.setVisibility(View.GONE);
			if (gridView != null)
				gridView.setVisibility(View.VISIBLE);
		}
	}

	protected boolean supportGridMode() {
		return false;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setOnItemClicked(OnItemClicked<T> onItemClicked) {
		this.onItemClicked = onItemClicked;
	}

	public void setOnItemLongClicked(OnItemLongClicked<T> onItemLongClicked) {
		this.onItemLongClicked = onItemLongClicked;
	}

	public void setProgressIndicator(IProgressWatcher progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

	public void setDeviderHeight(int height) {
		listView.setDividerHeight(height);
	}

	public void setDeviderDrawable(Drawable drawable) {
		listView.setDivider(drawable);
	}

	public void setListViewBackgroundColor(int color) {
		listView.setBackgroundColor(color);
	}

	public void setListViewBackgroudCache(int color) {
		listView.setCacheColorHint(color);
	}

	public void setGridViewBackgroundColor(int color) {
		gridView.setBackgroundColor(color);
	}

	public void setGridViewBackgroudCache(int color) {
		gridView.setCacheColorHint(color);
	}

	public enum DisplayMode {
		List, Grid
	}

	/**
	 * Reports only when the loader is a PaginatedLoader and an observer is set. A count of 0 gives
	 * onNoItem; otherwise the count is sent with the loader's total.
	 */
	private void notifyItems() {
		int count = getItemCount();
		if (loader != null && loader instanceof PaginatedLoader
				&& observerListerner != null)
			if (count == 0)
				observerListerner.onNoItem();
			else
				observerListerner.onGotItems(count,
						((PaginatedLoader) loader).getTotalResult());
	}

	/**
	 * Called only from getView on the last row and from setItems.
	 */
	private void checkLoadNext() {

		// The loader is fetched again on every call, so a subclass may return a different one each
		// time; null turns paging off.
		loader = this.getLoader();
		if (loader != null && !isLoading && !noResult) {
			isLoading = true;
			// The task keeps its handle so setItems and reset can cancel it. A no-op progress
			// watcher is used when none was set.
			task = Invoker.invoke(new Task<Void, List<T>>() {

				@Override
				public List<T> operate(Void... params) {
					// Example: after setItems with 3 items and the default pageSize of 10, page 0
					// is asked for. A full page makes 13 items and nextPageIndex 1. Binding row 12
					// then asks for page 1.
					return loader.loadNext(nextPageIndex, pageSize);
				}

				@Override
				public String getDescription() {
					return null;
				}

				@Override
				public void updateUI(List<T> result) {
					// Cleared before the result is checked, so a later last-row bind can start the
					// next request.
					isLoading = false;
					if (result != null && result.size() != 0) {
						nextPageIndex++;
						items.addAll(result);
						refreshListView();
						notifyItems();
					} else {
						// An empty or null page ends paging until reset() or setItems(). onNoItem is
						// sent only if the list is still empty.
						noResult = true;
						if (getItemCount() == 0)
							notifyItems();
					}
					
				}
			}, progressIndicator != null ? progressIndicator
					: new IProgressWatcher() {
						@Override
						public void onTaskEnds() {

						}

						@Override
						public void onTaskBegins() {

						}

						@Override
						public void onInfo(String infoMsg) {

						}
					}, new Void[] { null });
		}
	}

	protected View getHeaderView() {
		return null;
	}

	protected int getItemLayoutId() {
		return 0;
	}

	protected int getItemGridLayoutId() {
		return 0;
	}

	protected void setupItem(int position, T item, View itemView) {
	}

	protected void setupGridItem(int position, T item, View itemView) {
	}

	/**
	 * Only records the index and, if asked, fires the click callback. It does not scroll or
	 * highlight, and with callEvent the index must be inside items.
	 */
	public void setSelectedItem(int index, boolean callEvent) {
		selectedIndex = index;
		if (onItemClicked != null && callEvent)
			onItemClicked.clicked(selectedIndex, items.get(selectedIndex));
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns null for an out-of-range index, which covers header and footer positions passed in
	 * by the click handlers.
	 */
	public T getItemAt(int index) {
		if (items != null && index < items.size() && index >= 0)
			return items.get(index);
		return null;
	}

	public void setItems(List<T> items) {
		// Copies the given list, so later adds and removes do not touch the caller's list. A null
		// argument throws. A pending load is cancelled, and page 0 is requested right away and
		// appended after these items.
		this.items = new ArrayList<T>(items);
		this.nextPageIndex = 0;
		if (task != null)
			task.cancel();
		isLoading = false;
		noResult = false;
		refreshListView();
		checkLoadNext();
	}

	/**
	 * The new item goes to the front, index 0, not the end.
	 */
	public void addItem(T item) {
		addItem(0, item);
	}

	/**
	 * Replaces the element in place by removing and re-inserting at the same index. An index
	 * outside items makes List.remove throw.
	 */
	public void updateItem(int index, T item) {
		if (items != null) {
			items.remove(index);
			items.add(index, item);
			refreshListView();
		}
	}

	/**
	 * Relies on the isEqual hook; with the default, which always returns false, the result is
	 * always -1.
	 */
	public int findItem(String id) {
		if (items != null) {
			int size = getItemCount();
			for (int i = 0; i < size; i++)
				if (isEqual(id, items.get(i)))
					return i;
		} 
		return -1;
	}
	
	protected boolean isEqual(String id, T item) {
		return false;
	}

	public void addItem(int position, T item) {
		if (items != null) {
			items.add(position, item);
			refreshListView();
		}
	}

	public void removeItem(int position) {
		if (items != null && position >= 0 && position < getItemCount()) {
			items.remove(position);
			refreshListView();
		}
	}

	/**
	 * Walks backwards so removing index i does not shift the indices still to be checked, and
	 * every equal item is removed.
	 */
	public void removeItem(T item) {
		for (int i = getItemCount() - 1; i >= 0; i--)
			if (getItemAt(i).equals(item))
				removeItem(i);
	}

	public void refreshListView() {
		if(baseAdapter != null) baseAdapter.notifyDataSetChanged();
	}

	/**
	 * Empties the list and re-arms paging without loading. Since checkLoadNext runs only from
	 * setItems or when a last row is bound, and an empty list binds no rows, nothing loads until
	 * setItems is called.
	 */
	public void reset() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if(items != null){
			items.clear();
		}
		nextPageIndex = 0;
		noResult = false;
		isLoading = false;
		refreshListView();
	}

	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Returns the live internal list. Changes made through it show only after refreshListView.
	 */
	public List<T> getItems() {
		return items;
	}

	protected Loader<T> getLoader() {
		return null;
	}

	public interface OnItemsObserverListerner {
		public void onGotItems(int itemCount, int totalItem);

		public void onNoItem();
	}

	public interface OnItemLongClicked<T> {
		public boolean longClicked(int position, T t, View view);
	}

	public interface OnItemClicked<T> {
		public void clicked(int position, T t);
	}
}
