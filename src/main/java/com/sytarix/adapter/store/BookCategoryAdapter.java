/*
 * Backs a list of category menu items that starts empty and fills only through loadData. loadData
 * runs a background task that fetches categories, either by level or by id depending on the load
 * type. Results are appended to the shared list, and the ListView height is set from the new row
 * count. The sender view is shown when rows arrive and hidden when the load returns nothing.
 */
package com.sytarix.adapter.store;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sytarix.fragment.store.component.BookCategoryMenuItem;
import com.sytarix.komo.R;
import com.sytarix.model.store.BookCategoryModel;
import com.sytarix.util.RequestParam;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryAdapter extends BaseAdapter {
    private Context mContext;
    private List<BookCategoryModel> lstData;
    private String mLevel;
    /**
     * View whose visibility follows the last load: visible after rows arrive, gone after a null or
     * empty result.
     */
    private View sender;
    private BookCategoryModel.CategoryLoadType loadType = BookCategoryModel.CategoryLoadType.BY_CATEGORY;
    private  ListView listView;

    /**
     * The adapter holds no rows until a loadData task completes, so getCount is 0 before that.
     */
    public BookCategoryAdapter(Context mContext, String level, View sender, ListView listItem, BookCategoryModel.CategoryLoadType loadType){
        this.mContext = mContext;
        lstData = new ArrayList<>();
        mLevel = level;
        this.sender = sender;
        listView = listItem;
        this.loadType = loadType;

    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @Override
    public BookCategoryModel getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookCategoryMenuItem comp;
        // Reuses convertView by casting it, which relies on every recycled row having been created
        // here as a BookCategoryMenuItem.
        if (convertView == null) {
            comp = new BookCategoryMenuItem(mContext);
        } else {
            comp = (BookCategoryMenuItem) convertView;
        }

        comp.setData(lstData.get(position), mLevel);
        return comp;
    }

    public void loadData() {
        // Each call starts a new task whose rows are appended, so calling this twice adds the same
        // categories twice.
        new LoadCategory(mContext, mLevel).execute();
    }

    private class LoadCategory extends AsyncTask {
        String mLevel;
        Context mContext;
        public LoadCategory(Context context, String level) {
            this.mContext = context;
            this.mLevel = level;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            List<RequestParam> requestParams = null;
            // With a null level no parameters are built and loadData receives null.
            if (mLevel != null){
                if (loadType == BookCategoryModel.CategoryLoadType.BY_CATEGORY)
                    requestParams = RequestParam.build("level", mLevel);
                else
                    requestParams = RequestParam.build("id", mLevel);
            }
            return new BookCategoryModel(loadType).loadData(requestParams, BookCategoryModel.class);
        }

        @Override
        protected void onPostExecute(Object result) {
            List<BookCategoryModel> data = (List<BookCategoryModel>) result;
            // Existing rows are kept on failure; only the sender is hidden.
            if (result != null && data.size() > 0) {
                lstData.addAll(data);
                BookCategoryAdapter.this.notifyDataSetChanged();
                // Past 12 rows the list gets a fixed maximum height, so 13 rows are capped while
                // 12 rows wrap their content.
                if (lstData.size() > 12)
                    listView.getLayoutParams().height = (int)mContext.getResources().getDimension(R.dimen.store_category_menu_max_height);
                else
                    listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                sender.setVisibility(View.VISIBLE);

                // Needed so the changed height takes effect.
                listView.requestLayout();
            }
            else {
                sender.setVisibility(View.GONE);
            }
        }
    }
}
