/*
 * Adapts paged lists of books and banners to a RecyclerView, with a layout chosen by the view
 * mode: default, top book or banner. loadNextPage advances page, writes it as the "page" parameter
 * into the shared parameter list, and loads on a plain thread. The results are then posted to the
 * UI thread, appended, and reported to the OnDataChanged listener. Clicks cast the context to
 * BookStoreActivity: books open the detail screen with the current listing state, and banners
 * either fetch one book's detail or configure and show the activity's grid fragment. Loading casts
 * the context to Activity to reach the UI thread.
 */
package com.sytarix.adapter.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.book.AppManager;
import com.sytarix.fragment.store.component.BookByCateFragment;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.store.BookCategoryModel;
import com.sytarix.model.store.BookDetailModel;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.util.DownloadImageTask;
import com.sytarix.util.RequestParam;

import java.util.ArrayList;
import java.util.List;

public class BookInfoAdapter extends RecyclerView.Adapter<BookInfoAdapter.ViewHolder>{
    Context context;
    List<BookInfoModel> lstItems;
    AppManager.URLs mUrl;
    OnDataChanged dataChanged;
    /**
     * When the caller passes a list, that same list is kept, so addParam changes the caller's
     * list.
     */
    List<RequestParam> requestParams = new ArrayList<RequestParam>();
    int page;
    BookInfoModel.ViewMode viewMode;

    public BookInfoAdapter(Context context, AppManager.URLs _url, List<RequestParam> params, BookInfoModel.ViewMode viewMode){
        if (params != null)
            requestParams = params;
        this.context = context;
        this.mUrl = _url;
        // Starting at -1 makes the first loadNextPage request page 0.
        page = -1;
        lstItems = new ArrayList<BookInfoModel>();
        this.viewMode = viewMode;
    }

    public void setDataChangedListenter(
            OnDataChanged changedListenter) {
        dataChanged = changedListenter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The default item layout is inflated first and replaced only for top-book and banner
        // modes.
        View v= LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.book_store_fragment_info_item,viewGroup,false);
        if (viewMode == BookInfoModel.ViewMode.MODE_TOP_BOOK)
            v= LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.book_store_fragment_info_item_top,viewGroup,false);
        else if (viewMode == BookInfoModel.ViewMode.MODE_BANNER)
            v= LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.book_store_fragment_info_item_banner,viewGroup,false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Banner items bind only the thumbnail and the click listener.
        if (viewMode != BookInfoModel.ViewMode.MODE_BANNER) {
            if (viewMode == BookInfoModel.ViewMode.MODE_GRID) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
                // The wrapper's tag holds the target item width in dp as an integer string; a tag
                // that does not parse as an integer throws here.
                float width = Integer.parseInt(viewHolder.layoutItemWrapper.getTag().toString());
                // Rounds to the nearest column count. At 360dp and width 100, 3.6 + 0.5 gives 4
                // columns; since 400 > 360, each item shrinks to 90dp and is converted back to
                // pixels. At 330dp, 3 columns fit in 300, so the wrapper is left alone.
                int columns = (int) ((dpWidth / width) + 0.5f /* round it ! */);
                if (columns * width > dpWidth) {
                    width = dpWidth / columns;
                    viewHolder.layoutItemWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewHolder.layoutItemWrapper.getLayoutParams().width = (int) (width * displayMetrics.density);
                    viewHolder.layoutItemWrapper.requestLayout();
                }
            }


            viewHolder.txtBookTitle.setText(lstItems.get(i).name);
            if (viewHolder.txtPrice != null)
                viewHolder.txtPrice.setText(lstItems.get(i).getPrice(context));

            // Layouts without txtOrder get no rank; where present it shows the 1-based position.
            if (viewHolder.txtOrder != null) {
                viewHolder.txtOrder.setText(String.valueOf(i + 1));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name is used as an asset path for a font, loaded on every
                    // bind. It is read only on Lollipop and later, where getTransitionName exists.
                    String fName = viewHolder.txtOrder.getTransitionName();
                    if (fName != null && !fName.equals("")) {
                        Typeface tf = Typeface.createFromAsset(context.getAssets(), fName);
                        viewHolder.txtOrder.setTypeface(tf, Typeface.NORMAL);
                    }
                }
            }

            // The viewBongLua view is hidden for every position except 0, where a recycled holder
            // shows it again.
            if (viewHolder.viewBongLua != null) {
                viewHolder.viewBongLua.setVisibility(i > 0 ? View.GONE : View.VISIBLE);
            }
        }
        // Every bind starts a new download for this holder, showing the default cover until it
        // completes.
        DownloadImageTask imgTask = new DownloadImageTask(viewHolder.imgThumbnail, context, context.getResources().getDrawable(R.drawable.store_cover_default), false);
        imgTask.execute(lstItems.get(i).cover_img);

        // A new listener is set per bind; it reads the position from the holder at click time, not
        // from i.
        viewHolder.setClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position, boolean isLongClick) {
                if (!isLongClick) {
                    BookInfoModel model = lstItems.get(position);
                    // Book items open the detail screen with the loaded list, URL, current page
                    // and parameters, so that screen can continue the same listing.
                    if (model.object_type.equals("book")) {
                        ((BookStoreActivity) context).showBookDetail(model, getLoadedData(), mUrl, getPage(), requestParams);
                    } else if (model.object_type.equals("banner")) {
                        final BookStoreActivity mParent = (BookStoreActivity) context;
                        // Banners of type bookinfo need a detail fetch first, so the spinner
                        // covers that load.
                        if (model.type.equals("bookinfo")) {
                            mParent.showSpinner();
                            showBookDetailFromBanner(model);
                        } else {
                            // The activity keeps one grid fragment across banner clicks. Each
                            // click reconfigures it with the banner's id and type, category "-1"
                            // and the banner name, then reloads it and adds it to the main view.
                            if (mParent.bookGridFragment == null) {
                                mParent.bookGridFragment = new BookByCateFragment();
                            }

                            mParent.bookGridFragment.setContext(mParent, AppManager.URLs.STORE_BOOK_FROM_BANNER, RequestParam.build("id", model.id, "type", model.type), BookInfoModel.ViewMode.MODE_GRID, true);
                            mParent.bookGridFragment.setLoadMore(true);
                            mParent.bookGridFragment.setCateId("-1", BookCategoryModel.CategoryLoadType.BY_CATEGORY);
                            mParent.bookGridFragment.setTitle(model.name);
                            mParent.bookGridFragment.reloadData();
                            mParent.addFragmentToMainView(mParent.bookGridFragment);
                        }
                    }
                }
            }
        });
    }

    private void showBookDetailFromBanner(final BookInfoModel bannerModel) {
        // The detail request runs off the UI thread; the spinner and screen change are posted back
        // with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    final List<BookDetailModel> items = new BookDetailModel().loadData(RequestParam.build("id", bannerModel.id), BookDetailModel.class);
                    ((BookStoreActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BookStoreActivity)context).dismissSpinner();
                            // Only the first result is used. It is passed as a one-item list with
                            // page 0 and its category id as the parameter. A failed load (null)
                            // only dismisses the spinner.
                            if (items != null && items.size() > 0) {
                                List<BookInfoModel> lastAdded = new ArrayList<BookInfoModel>();
                                lastAdded.add(items.get(0));
                                ((BookStoreActivity)context).showBookDetail(items.get(0), lastAdded, AppManager.URLs.STORE_BOOK_BY_CATEGORY,
                                        0, RequestParam.build("id", items.get(0).category_id));
                            }

                        }
                    });


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Uses the given list object itself, so later pages are appended into the caller's list.
     */
    public void setData(List<BookInfoModel> _data) {
        lstItems = _data;
        this.notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return lstItems.size();
    }

    public int getPage () {
        return page;
    }

    public void setPage(int _newPage) {
        this.page = _newPage;
    }

    /**
     * Increments page before the request and starts a new load on every call, even if one is
     * already pending.
     */
    public void loadNextPage() {
        page++;
        addParam("page", String.valueOf(page));
        new LoadBookInfoList(context, mUrl, requestParams).execute();
    }

    /**
     * Overwrites the first parameter with this key, or appends a new one, so the list keeps a
     * single "page" entry across calls.
     */
    private void addParam(String key, String value){
        for (int i=0;i<requestParams.size();i++){
            if (requestParams.get(i).key.equals(key)){
                requestParams.get(i).value = value;
                return;
            }
        }

        requestParams.add(new RequestParam(key, value));
    }

    /**
     * Looks up every field by id, and a field stays null when the inflated layout lacks that view.
     * This is why binding checks txtPrice, txtOrder and viewBongLua for null. layoutItemWrapper is
     * read only in grid mode.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public ImageView imgThumbnail;
        public TextView txtBookTitle;
        public TextView txtPrice;
        public TextView txtOrder;
        public LinearLayout layoutItemWrapper;
        public RelativeLayout viewBongLua;
        private ItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);

            imgThumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            txtBookTitle = (TextView) itemView.findViewById(R.id.txtBookTitle);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            txtOrder = (TextView) itemView.findViewById(R.id.txtOrder);
            layoutItemWrapper = (LinearLayout) itemView.findViewById(R.id.layoutItemWrapper);
            viewBongLua = (RelativeLayout) itemView.findViewById(R.id.viewBongLua);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // Passes the holder's current position, so the click maps to the right item after
            // insertions.
            clickListener.onClick(view, getPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onClick(view, getPosition(), true);
            // Returning true consumes the long press so no plain click follows.
            return true;
        }
    }



    /**
     * Works like a task without AsyncTask: execute loads on a new thread, and onPostExecute posts
     * the result to the UI thread. It reads the adapter's own parameter list, so the page written
     * by loadNextPage is included.
     */
    private class LoadBookInfoList {
        List<RequestParam> loadParams = null;
        AppManager.URLs mUrl;
        Context mContext;
        public LoadBookInfoList(Context context, AppManager.URLs _url, List<RequestParam> params) {
            loadParams = params;
            mUrl = _url;
            mContext = context;
        }

        public void execute() {
            new Thread() {
                @Override
                public void run() {
                    try {
                     // Called from the background thread; onPostExecute does the hop to the UI
                     // thread itself. If loadData throws, nothing is posted and page is not rolled
                     // back.
                     onPostExecute(new BookInfoModel(mUrl).loadData(loadParams, BookInfoModel.class));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }.start();


        }

        protected void onPostExecute(final Object result) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On failure data is null, so the listener below receives null as its new
                    // items.
                    List<BookInfoModel> data = (List<BookInfoModel>) result;

                    if (result != null) {
                        // The first page refreshes everything. For later pages only the new rows
                        // are reported as inserted: with 10 items and 5 new, 5 from position 10.
                        int start = lstItems.size();
                        lstItems.addAll(data);
                        if (start == 0)
                            notifyDataSetChanged();
                        else
                            notifyItemRangeInserted(start, data.size());
                    } else {
                        // A failed page is asked for again by the next loadNextPage.
                        page--;
                    }

                    // Fires after success and after failure alike, always with the adapter's live
                    // list as current items.
                    if (dataChanged != null)
                        dataChanged.onDataChanged(lstItems, data);
                }
            });

        }
    }

    public interface ItemClickListener {
        void onClick(View view, int position, boolean isLongClick);
    }

    public interface OnDataChanged {
        public void onDataChanged(List<BookInfoModel> currentItems, List<BookInfoModel> newItems);
    }

    /**
     * Returns the adapter's own list, which later pages keep growing.
     */
    public List<BookInfoModel> getLoadedData() {
        return lstItems;
    }
}
