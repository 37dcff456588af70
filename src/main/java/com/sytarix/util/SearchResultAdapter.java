/*
 * Feeds a list of SearchResult entries to an Android list view, showing each entry's text in a
 * TextView of an inflated row and reusing rows through a ViewHolder kept as the view tag.
 */
package com.sytarix.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytarix.komo.R;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The caller's list is kept by reference, so later changes to it show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<SearchResult> arrSearchResult;
	
	public ArrayList<SearchResult> getArrSearchResult() {
		return arrSearchResult;
	}

	private LayoutInflater inflater;
	
	public SearchResultAdapter(Context _context, ArrayList<SearchResult> _arr) {
		mContext = _context;
		arrSearchResult = _arr;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return this.arrSearchResult.size();
	}

	@Override
	public Object getItem(int position) {
		return this.arrSearchResult.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no row to reuse; the holder is made once and tagged so later
		// calls skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reader_view_search_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.tvResultItem = (TextView) convertView.findViewById(R.id.tvResultItem);
		} else
			holder = (ViewHolder) convertView.getTag();

		SearchResult entry = arrSearchResult.get(position);
		if (holder != null) {
			holder.tvResultItem.setText(entry.text);
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView tvResultItem;
	}
}
