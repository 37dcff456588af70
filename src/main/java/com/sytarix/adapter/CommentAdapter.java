/*
 * Shows a list of CommentModel items as CommentItemView rows, reusing a recycled row when the list
 * view offers one and filling it from the item at that position.
 */
package com.sytarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sytarix.fragment.CommentItemView;
import com.sytarix.model.CommentModel;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
    private Context context;
    private List<CommentModel> lstComment;

    public CommentAdapter (Context _context) {
        context = _context;
        lstComment = new ArrayList<CommentModel>();
    }

    @Override
    public int getCount() {
        // A null list set through setLstComment gives 0 rows, not a crash.
        return lstComment != null ? lstComment.size() : 0;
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
        CommentItemView item;
        if(convertView == null) {
            item = new CommentItemView(context);
        } else {
            // The cast expects recycled views to come from this adapter.
            item = (CommentItemView)convertView;
        }
        item.setCommentItemView(lstComment.get(position));
        return item;
    }

    public void setLstComment(List<CommentModel> _lst) {
        // The given list is kept by reference, so later changes to it show only after another
        // notifyDataSetChanged.
        lstComment = _lst;
        notifyDataSetChanged();
    }

    public List<CommentModel> getLstComment() {
        return lstComment;
    }
}
