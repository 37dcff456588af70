package com.sytarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sytarix.fragment.TransactionHistoryItem;
import com.sytarix.model.TransHistory;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryAdapter extends BaseAdapter {
    private Context context;
    private List<TransHistory> lstHistory;

    public TransactionHistoryAdapter(Context _context) {
        context = _context;
        lstHistory = new ArrayList<TransHistory>();
    }

    public void addData(List<TransHistory> _lst) {
        // A null list is ignored. Otherwise rows are appended to the current list and the view
        // refreshes.
        if(_lst != null) {
            lstHistory.addAll(_lst);
            notifyDataSetChanged();
        }
    }

    public void setData(List<TransHistory> _lst) {
        // Keeps the caller's list itself, not a copy, so a later addData also changes the caller's
        // list. A null list is kept as a new empty one, so it gives a count of 0 and addData still
        // works.
        lstHistory = _lst != null ? _lst : new ArrayList<TransHistory>();
        notifyDataSetChanged();
    }

    public List<TransHistory> getLstHistory() {
        return lstHistory;
    }

    @Override
    public int getCount() {
        return lstHistory != null ? lstHistory.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed. getItemAtPosition gives null and every id is 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransactionHistoryItem item;
        if(convertView == null) {
            item = new TransactionHistoryItem(context);
        } else {
            // Recycled views are cast straight back, so only TransactionHistoryItem rows may come
            // from this adapter.
            item = (TransactionHistoryItem)convertView;
        }
        item.setRowData(lstHistory.get(position));
        return item;
    }
}
