package com.sytarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sytarix.fragment.DeviceItemFragment;
import com.sytarix.model.DeviceModel;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private List<DeviceModel> lstDevice;

    public DeviceListAdapter(Context _context) {
        context = _context;
        lstDevice = new ArrayList<>();
    }

    public void addData(List<DeviceModel> _lst) {
        // A null list is ignored. Otherwise rows are appended and the list refreshes.
        if(_lst != null) {
            lstDevice.addAll(_lst);
            notifyDataSetChanged();
        }
    }

    public void setData(List<DeviceModel> _lst) {
        // Keeps the caller's list itself, so a later addData also changes the caller's list. A
        // null list is kept as a new empty one, so it gives a count of 0 and addData still works.
        lstDevice = _lst != null ? _lst : new ArrayList<DeviceModel>();
        notifyDataSetChanged();
    }

    public List<DeviceModel> getlstDevice() {
        return lstDevice;
    }

    @Override
    public int getCount() {
        return lstDevice != null ? lstDevice.size() : 0;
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
        DeviceItemFragment item;
        if(convertView == null) {
            // A new row is given this adapter and its first data. setRowData runs for both new and
            // recycled rows, so a recycled row always shows the current position.
            item = new DeviceItemFragment(context,this,lstDevice.get(position));
        } else {
            item = (DeviceItemFragment)convertView;
        }
        item.setRowData(lstDevice.get(position));
        return item;
    }
}
