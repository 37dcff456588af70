/*
 * Shows a flat platform list built from a list of Section objects. Each section takes one header
 * row, followed by its items when the section is open. The adapter maps a flat position onto
 * sections by walking them in order. It counts rows with Section.getItemCount and builds header or
 * item views through four abstract hooks that subclasses implement. Click and long-click handlers
 * resolve the position the same way and pass the raw Section or item object to the callbacks.
 */
package com.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.lorsavan.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionListView<T> extends LinearLayout {
	android.widget.ListView listView;
	List<Section<T>> sections;
	BaseAdapter baseAdapter;
	ListView.OnItemClicked<Object> onItemClicked;
	ListView.OnItemLongClicked<Object> onItemLongClicked;

	public SectionListView(Context context) {
		super(context);
		// The anonymous subclass forwards every scroll change to this class's onScrollChanged,
		// which subclasses may override.
		listView = new android.widget.ListView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				SectionListView.this.onScrollChanged(l, t, oldl, oldt);
			}
		};
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setCacheColorHint(Color.TRANSPARENT);
		removeAllViews();
		addView(listView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		final View headerView = getHeaderView();
		if (headerView != null) {
			listView.addHeaderView(headerView, null, false);
		}
		View footerView = getFooterView();
		if (footerView != null) {
			listView.addFooterView(footerView, null, false);
		}
		baseAdapter = new BaseAdapter() {

			@SuppressWarnings("unchecked")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The R.id.ralatedTag tag stores a Boolean per view, so a recycled view is reused
				// only for a row of the same kind.
				View view = convertView;
				Object data = getItem(position);
				// the tag marks whether a recycled view was built as a section header
				boolean isSectionView = (view != null
						&& view.getTag(R.id.ralatedTag) != null && (Boolean) view
						.getTag(R.id.ralatedTag)) ? true : false;
				if (data instanceof Section) {
					// A recycled item view is not reused for a header, and below a header view is
					// not reused for an item; a fresh view is created instead.
					if (view == null || !isSectionView)
						view = createSectionHeaderView((Section<T>) data,
								position);
					view.setTag(R.id.ralatedTag, true);
					initHeaderView(view, (Section<T>) data, position);
				} else {
					if (view == null || isSectionView)
						view = createItemView((T) data, position);
					view.setTag(R.id.ralatedTag, false);
					initItemView(view, (T) data, position);
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				// Example with section A holding 2 open items and section B holding 1: position 0
				// is A, 1 and 2 are A's items, 3 is B, and 4 is B's item. A position past the end
				// gives null.
				int count = 0;
				for (Section<T> section : sections) {
					if (count == position)
						return section;
					else {
						if (section.isOpenned()) {
							List<T> items = section.getItems();
							for (T item : items) {
								if (++count == position) {
									return item;
								}
							}
						}
					}
					count++;
				}
				return null;
			}

			@Override
			public int getCount() {
				// Sums each section's row count, header included; with no sections set there are
				// no rows.
				int count = 0;
				if (sections == null) {

				} else {
					for (Section<T> section : sections) {
						count += section.getItemCount();
					}
				}
				return count;
			}
		};
		listView.setAdapter(baseAdapter);
		final boolean hasHeader = headerView != null;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if (onItemClicked != null) {
					// The header view takes position 0, so one is subtracted before the lookup.
					// Item and section rows are then counted from 0.
					if (hasHeader)
						pos--;
					// The item may be a Section or a T, and callbacks receive it as Object.
					Object item = baseAdapter.getItem(pos);
					onItemClicked.clicked(pos, item);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				boolean result = false;
				if (onItemLongClicked != null) {
					if (hasHeader)
						pos--;
					Object item = baseAdapter.getItem(pos);
					result = onItemLongClicked.longClicked(pos, item, view);
				}
				return result;
			}
		});

	}

	public void setOnItemLongClicked(ListView.OnItemLongClicked<Object> onItemLongClicked) {
		this.onItemLongClicked = onItemLongClicked;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	/**
	 * Always reports 0 instead of the list's real range.
	 */
	@Override
	public int computeVerticalScrollRange() {
		return 0;
	}

	/**
	 * Keeps the caller's list without copying, so reset's clear() empties the caller's list too.
	 */
	public void setSections(List<Section<T>> sections) {
		this.sections = sections;
		notifyChanged();
	}

	public void notifyChanged() {
		if(baseAdapter != null)
		baseAdapter.notifyDataSetChanged();
	}

	public void reset() {
		if(sections != null) sections.clear();
		notifyChanged();
	}

	protected View getFooterView() {
		return null;
	}

	protected View getHeaderView() {
		return null;
	}

	public void setDeviderHeight(int height) {
		listView.setDividerHeight(height);
	}

	public void setOnItemClicked(ListView.OnItemClicked<Object> onItemClicked) {
		this.onItemClicked = onItemClicked;
	}

	/**
	 * A section closed with setOpenned(false) still shows its header row but none of its items.
	 */
	public static class Section<T> {
		private List<T> items = new ArrayList<T>();
		private String title;
		private String des;
		private boolean openned = true;

		public List<T> getItems() {
			return items;
		}
		/**
		 * A null list is replaced by an empty one, so getItems never returns null.
		 */
		public void setItems(List<T> items) {
			this.items = items;
			if(this.items == null)
			{
				this.items = new ArrayList<T>();
			}
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDes() {
			return des;
		}

		public void setDes(String des) {
			this.des = des;
		}

		public boolean isOpenned() {
			return openned;
		}

		public void setOpenned(boolean openned) {
			this.openned = openned;
		}

		public int getItemCount() {
			int count = items != null && openned ? items.size() : 0;
			// one extra row for the section header
			count++;
			return count;
		}
	}

	/**
	 * The four hooks split creating a view from binding it: create runs only when no recycled view
	 * of the right kind exists, while init runs for every bind.
	 */
	public abstract void initItemView(View view, T item, int position);

	public abstract void initHeaderView(View view, Section<T> section,
			int position);

	public abstract View createItemView(T item, int position);

	public abstract View createSectionHeaderView(Section<T> section, int position);
}
