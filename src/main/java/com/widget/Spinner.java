/*
 * Extends the platform spinner so it works from a private copy of the caller's objects. The
 * adapter's getItem returns the text from valueOf, while getSelectedItem returns the original
 * object. Subclasses can change the row layouts, the display text and the binding of drop-down
 * rows.
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class Spinner extends android.widget.Spinner {
	List<Object> items;
	ArrayAdapter<Object> adapter;

	public Spinner(Context context) {
		super(context);
		init(context);
	}

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected int getDropdownLayoutId() {
		return android.R.layout.simple_spinner_dropdown_item;
	}

	protected int getLayoutItemId() {
		return android.R.layout.simple_spinner_item;
	}

	private void init(Context context) {
		// The adapter ignores its own storage and reads the outer items field, so the row count
		// follows setItems.
		adapter = new ArrayAdapter<Object>(context, getLayoutItemId()) {

			@Override
			public int getCount() {
				return items != null ? items.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				// Returns the display string, not the stored object, so the displayed text comes
				// from valueOf.
				Object data = items.get(position);
				return valueOf(position, data);
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				// The platform first builds the drop-down row, then setupView gets the original
				// object to adjust that row.
				View v = super.getDropDownView(position, convertView, parent);
				Spinner.this.setupView(position, items.get(position), v);
				return v;
			}
		};
		adapter.setDropDownViewResource(getDropdownLayoutId());
		setAdapter(adapter);
	}

	public void updateView() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	protected void setupView(int position, Object data, View view) {

	}

	/**
	 * A null argument selects position 0. An object matched with equals selects its index, and an
	 * object not found leaves the selection unchanged.
	 */
	public void setSelectedItem(Object data) {
		if (items != null) {
			if(data != null){
				int index = -1;
				for (int i = 0; i < items.size(); i++) {
					if (data.equals(items.get(i))) {
						index = i;
						break;
					}
				}
				if (index != -1)
					setSelection(index);
			}else setSelection(0);
		}

	}
	@Override
	public Object getSelectedItem() {
		int index =  getSelectedItemPosition();
		// Null when nothing is selected or there are no items.
		return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
	}
	
	/**
	 * Default display text; a null element makes toString throw.
	 */
	protected String valueOf(int position, Object data) {
		return data.toString();
	}

	public void setItems(List<Object> items) {
		// Copies the list, and a null argument gives an empty one. Later changes to the caller's
		// list therefore do not reach the spinner.
		this.items = items == null ? new ArrayList<Object>() : new ArrayList<Object>(items);
		updateView();
	}
}
