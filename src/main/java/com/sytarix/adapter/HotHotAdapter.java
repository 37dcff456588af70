/*
 * Shows a list of HotHotModel items as HotHotItemView rows, reusing a recycled row when one is
 * offered and refilling it for each position.
 */
package com.sytarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sytarix.fragment.HotHotItemView;
import com.sytarix.model.HotHotModel;

import java.util.ArrayList;
import java.util.List;

public class HotHotAdapter extends BaseAdapter {
    private Context context;
    private List<HotHotModel> lstHotHot;

    public HotHotAdapter(Context _context) {
        context = _context;
        lstHotHot = new ArrayList<HotHotModel>();
    }

    @Override
    // số bản ghi
    public int getCount() {
        // A null list from setLstHotHot gives 0 rows.
        return lstHotHot != null ? lstHotHot.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // tạo view
        HotHotItemView hotItem;
        if(convertView == null) {
            hotItem = new HotHotItemView(context);
        } else {
            hotItem = (HotHotItemView) convertView;
        }
        // The row also gets its position and the whole list, not only its own item.
        hotItem.setHothotItem(lstHotHot.get(position), position, lstHotHot);
        return hotItem;
    }

    public void setLstHotHot(List<HotHotModel> _lst) {
        // The list is stored by reference, not copied, and the list view redraws from it after
        // notifyDataSetChanged.
        lstHotHot = _lst;
        notifyDataSetChanged();
    }

    public List<HotHotModel> getLstHotHot() {
        return lstHotHot;
    }
}
