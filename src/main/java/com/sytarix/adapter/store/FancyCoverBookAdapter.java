/*
 * Feeds a cover-flow view with book covers, starting from a list the caller may already hold. More
 * pages are loaded one request at a time, guarded by canLoadMore and tracked in mPage. When the
 * main source returns nothing, the adapter switches once to the alternate URL and parameters from
 * page 0. A null or empty result after that ends loading for good. Static helpers size each cover
 * from half the screen width, capped at ITEM_MAX_WIDTH_PX, and derive the spacing from it.
 */
package com.sytarix.adapter.store;

import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import asia.solution.online.fancycoverflow.FancyCoverFlow;
import asia.solution.online.fancycoverflow.FancyCoverFlowAdapter;

import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.util.DownloadImageTask;
import com.sytarix.util.RequestParam;

import java.util.ArrayList;
import java.util.List;

public class FancyCoverBookAdapter extends FancyCoverFlowAdapter {
    Context mContext;
    List<BookInfoModel> lstItems;
    AppManager.URLs mUrl;
    List<RequestParam> mParams;
    FancyCoverBookAdapter.OnDataChanged dataChanged;
    int mPage;
    boolean canLoadMore;
    boolean loadingAlternate = false;
    List<RequestParam> alternateParams;
    AppManager.URLs alternateUrl;
    public final static int ITEM_MAX_WIDTH_PX = 640; // item width will be get min value from screen width or this value

    /**
     * curList and params are used as given, so appended pages land in the caller's list and
     * addParam edits the caller's parameters.
     */
    public FancyCoverBookAdapter(Context context, AppManager.URLs url, List<RequestParam> params, int currentPage, List<BookInfoModel> curList) {
        this.mContext = context;
        this.mPage = currentPage;
        this.mParams= params;
        this.mUrl = url;
        lstItems = new ArrayList<BookInfoModel>();
        if (curList != null)
            lstItems = curList;
        canLoadMore = true;
    }

    public void setAlternativeSource(AppManager.URLs alterUrl, List<RequestParam> alterParam) {
        this.alternateParams = alterParam;
        this.alternateUrl = alterUrl;
    }

    /**
     * Half the screen width, capped at 640. At 1080px this gives 540; with isDp it is multiplied
     * by density, so 540 at density 3 gives 1620.
     */
    public static int getMainItemWidth(Context context, boolean isDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        float mainItemWidthPx = displayMetrics.widthPixels/2.0f;
        if (mainItemWidthPx > ITEM_MAX_WIDTH_PX)
            mainItemWidthPx = ITEM_MAX_WIDTH_PX;

        if (isDp) {
            mainItemWidthPx = mainItemWidthPx * displayMetrics.density;
        }
        return (int)mainItemWidthPx;
    }

    public static int getSpacing(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float widthPx = displayMetrics.widthPixels;
        int mainItemWidthPx = getMainItemWidth(context, false);

        // Subtracts two item widths from the screen and halves the rest. With uncapped items this
        // is 0, as at 1080px with item 540. At 1440px the item caps at 640, giving (1440 - 1280) /
        // 2 = 80.
        return (int)((widthPx - mainItemWidthPx * 2)/2);
    }

    @Override
    public int getCount() {
        return lstItems.size();
    }

    @Override
    public BookInfoModel getItem(int i) {
        return lstItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id.
        return i;
    }

    public List<BookInfoModel> getLoadedData() {
        return lstItems;
    }

    public void loadNextPage() {
        // A call made while a load is pending does nothing, so mPage moves on only with a load.
        if (canLoadMore) {
            canLoadMore = false;
            mPage++;
            addParam("page", String.valueOf(mPage));
            new LoadBookInfoList().execute();
        }
    }

    private void addParam(String key, String value){
        for (int i=0;i<mParams.size();i++){
            if (mParams.get(i).key.equals(key)){
                mParams.get(i).value = value;
                return;
            }
        }

        mParams.add(new RequestParam(key, value));
    }

    @Override
    public  View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup){
        FancyItemHolder itemHolder;
        // Assumes a reused view is a FancyItemHolder created by this adapter.
        if (reuseableView != null){
            itemHolder = (FancyItemHolder) reuseableView;
        }
        else {
            int itemWidth = getMainItemWidth(mContext, false);
            itemHolder = new FancyItemHolder(viewGroup.getContext(), itemWidth);
            itemHolder.setLayoutParams(new FancyCoverFlow.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        itemHolder.setData(lstItems.get(i));
        return itemHolder;
    }

    public void setDataChangedListenter(FancyCoverBookAdapter.OnDataChanged changedListenter) {
        this.dataChanged = changedListenter;
    }

    /**
     * Wraps the inflated cover layout and sizes its image to the width it was built with.
     */
    class FancyItemHolder extends LinearLayout {
        LinearLayout layout;
        public ImageView img_fancy_cover;
        private Context mContext;
        private int imageWidth;

        public FancyItemHolder(Context context, int imageWidth) {
            super(context);
            this.imageWidth = imageWidth;
            this.mContext = context;
            layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.book_store_detail_fancy_item, null);
            img_fancy_cover = (ImageView) layout.findViewById(R.id.img_fancy_cover);
            addView(layout);
        }

        public void setData(BookInfoModel model) {
            img_fancy_cover.getLayoutParams().width = imageWidth;
            // Keeps a 1 : 1.6 cover ratio, so width 540 gives height 864.
            img_fancy_cover.getLayoutParams().height = (int)(imageWidth*1.6f);
            DownloadImageTask imgTask = new DownloadImageTask(img_fancy_cover,mContext, mContext.getResources().getDrawable(R.drawable.store_cover_default), true);
            imgTask.execute(model.cover_img);
        }
    }

    public interface OnDataChanged {
        public void onDataChanged(List<BookInfoModel> currentItems, List<BookInfoModel> newItems);
    }

    private class LoadBookInfoList extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Reads mUrl and mParams at run time, so after a switch it fetches from the alternate
            // source.
            return new BookInfoModel(mUrl).loadData(mParams, BookInfoModel.class);
        }

        @Override
        protected void onPostExecute(Object result) {
            List<BookInfoModel> data = (List<BookInfoModel>) result;
            // Re-enabled first. The alternate branch turns it off again while its load runs, and
            // the final branch once no source is left.
            canLoadMore = true;
            // Only a non-empty result reaches the list and the listener.
            if (result != null && data.size() > 0) {
                lstItems.addAll(data);
                FancyCoverBookAdapter.this.notifyDataSetChanged();
                if (dataChanged != null)
                    dataChanged.onDataChanged(lstItems, data);
            }
            else if (!loadingAlternate && alternateUrl != null && alternateParams != null) {
                loadingAlternate = true;
                canLoadMore = false;
                // The alternate source restarts at page 0, written into its own parameter list.
                mPage = 0;
                mParams = alternateParams;
                mUrl = alternateUrl;
                addParam("page", String.valueOf(mPage));
                new LoadBookInfoList().execute();
            }
            else
                canLoadMore = false;
        }
    }

}
