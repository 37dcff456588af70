/*
 * Shows one list of book entries in a RecyclerView, with a title bar, a loading animation and a
 * no-record panel; the view mode picks a grid, vertical or horizontal layout. setContext must run
 * before the view is created, because it builds the BookInfoAdapter that onCreateView attaches and
 * asks for the first page. The adapter reports each page through the OnDataChanged listener, which
 * hides the loading image, reopens the canLoadMore gate and shows the empty panel or hides the
 * whole fragment. Later pages are requested when scrolling reaches the end, or through
 * loadMorePage.
 */
package com.sytarix.fragment.store.component;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nshmura.snappysmoothscroller.LinearLayoutScrollVectorDetector;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappySmoothScroller;
import com.sytarix.adapter.store.BookInfoAdapter;
import com.sytarix.book.AppManager;
import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.util.CustomRecyclerView;
import com.sytarix.util.RequestParam;

import java.util.List;

public class BookInfoListFragment extends BaseFragment {
    BookStoreActivity mParent;

    AppManager.URLs mUrl;
    BookInfoAdapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    BookInfoModel.ViewMode mViewMode;
    List<RequestParam> mRequestParam;
    CustomRecyclerView mRecyclerView;

    String mTitle;
    /**
     * When false, onCreateView does not request a first page, and loadMorePage does nothing.
     */
    boolean mIsRemoteData;
    AnimationDrawable frameAnimation;
    LinearLayout layoutNoRecordFound;

    TextView txtCateTitle;
    ImageView imgLoading;
    View layout;
    /**
     * Decides what an empty result shows: true shows layoutNoRecordFound, false hides the
     * fragment's root view and its parent.
     */
    boolean showNoRecord = false;
    /**
     * Gate that allows one page request at a time: it starts false, is cleared just before each
     * request, and is set true only when the adapter reports data.
     */
    boolean canLoadMore= false;

    public BookInfoListFragment() {
    }

    /**
     * Must be called before onCreateView, which reads mViewMode and attaches mAdapter; the adapter
     * is built here from the same url, params and mode.
     */
    public void setContext(BookStoreActivity context, AppManager.URLs url, List<RequestParam> params,  BookInfoModel.ViewMode mode, boolean isRemoteData) {
        this.mParent = context;
        this.mUrl = url;
        this.mViewMode = mode;
        this.mRequestParam = params;
        this.mIsRemoteData = isRemoteData;

        mAdapter = new BookInfoAdapter(mParent, mUrl, mRequestParam, mViewMode);

        // Banner mode never pages remotely, whatever the caller passed.
        if(mViewMode == BookInfoModel.ViewMode.MODE_BANNER)
            mIsRemoteData = false;
    }

    public void setShowNoRecord(boolean val){
        showNoRecord = val;
    }

    /**
     * Can be called before or after the view exists; the title is stored and later applied by
     * onCreateView. A null or empty title hides the title's container instead of showing blank
     * text.
     */
    public void setTitle(String title){
        mTitle = title;
        if (txtCateTitle != null) {
            if(mTitle == null || mTitle.equals("")){
                ((View)txtCateTitle.getParent()).setVisibility(View.GONE);
            }
            else {
                ((View)txtCateTitle.getParent()).setVisibility(View.VISIBLE);
                txtCateTitle.setText(mTitle);
            }
        }
    }

    public CustomRecyclerView getRecyclerView(){
        return mRecyclerView;
    }

    public void setData(List<BookInfoModel> data){
        mAdapter.setData(data);
    }

    public BookInfoAdapter getAdapter(){
        return mAdapter;
    }

    /**
     * Triggers the next page when the last item becomes visible while scrolling forward.
     */
    RecyclerView.OnScrollListener listScrollEvent = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // MODE_LINE uses a horizontal layout, so only that mode checks the x delta; every
            // other mode checks the y delta.
            if((mViewMode != BookInfoModel.ViewMode.MODE_LINE?dy:dx) > 0) //check for scroll down
            {
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                // The cast works for every layout built in onCreateView, since GridLayoutManager
                // extends LinearLayoutManager.
                int pastVisiblesItems = ((LinearLayoutManager)mLayoutManager).findFirstVisibleItemPosition();

                // End reached when the visible items cover the last one, e.g. 5 visible starting
                // at position 15 of 20 items gives 5 + 15 = 20 >= 20.
                if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                {
                    if(canLoadMore) {
                        // Cleared before the request so that further scroll events cannot start a
                        // second load before the listener reports the data.
                        canLoadMore = false;

                        showLoading();
                        mAdapter.loadNextPage();
                    }
                }
            }
        }
    };

    /**
     * Builds a scroller that brings the target position to the centre of the list, with snap
     * padding 1 and seek duration 1, using the given layout manager to find the scroll direction.
     */
    public RecyclerView.SmoothScroller getSmoothScroller(LinearLayoutManager layoutManager, Context context, int position) {
        return  new SnappySmoothScroller.Builder()
                .setPosition(position)
                .setSnapType(SnapType.CENTER)
                .setSnapPadding(1)
                .setSeekDuration(1)
                .setScrollVectorDetector(new LinearLayoutScrollVectorDetector(layoutManager))
                .build(context);
    }

    /**
     * Column count = screen width in dp divided by the column width in dp stored in the
     * RecyclerView's tag, rounded to the nearest integer. Example: 1080 px at density 3 is 360 dp;
     * tag "120" gives 3.0 + 0.5, so 3 columns; tag "100" gives 3.6 + 0.5, so 4. The tag must hold
     * an integer string, or parseInt throws.
     */
    private int getGridColumn(){
        DisplayMetrics displayMetrics = mParent.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        // The recycler view's tag holds the desired column width in dp
        return (int) ((dpWidth / Integer.parseInt(mRecyclerView.getTag().toString())) + 0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.book_store_fragment_info, container, false);
        layoutNoRecordFound = (LinearLayout) layout.findViewById(R.id.layoutNoRecordFound);

        mRecyclerView = (CustomRecyclerView)layout.findViewById(R.id.recycler_view);

        mRecyclerView.addOnScrollListener(listScrollEvent);
        mRecyclerView.setFocusable(false);

        imgLoading = (ImageView) layout.findViewById(R.id.imgLoading);

        txtCateTitle = (TextView)layout.findViewById(R.id.txtCateTitle);
        ((View)txtCateTitle.getParent()).setVisibility(View.GONE);
        // The container starts hidden; setTitle then reapplies any title given before the view
        // existed.
        setTitle(mTitle);

        // Grid and top-book modes always show the empty panel, overriding any earlier
        // setShowNoRecord(false).
        if(mViewMode == BookInfoModel.ViewMode.MODE_TOP_BOOK || mViewMode == BookInfoModel.ViewMode.MODE_GRID)
            this.showNoRecord = true;

        if(mViewMode == BookInfoModel.ViewMode.MODE_GRID){
            // Each of the three managers overrides smoothScrollToPosition so that programmatic
            // scrolls go through getSmoothScroller and centre the target item.
            mLayoutManager = new GridLayoutManager(mParent, getGridColumn()) {
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    startSmoothScroll(getSmoothScroller(this, recyclerView.getContext(), position));
                }
            };
        }
        else  if(mViewMode != BookInfoModel.ViewMode.MODE_LINE &&mViewMode != BookInfoModel.ViewMode.MODE_BANNER){
            // Any mode other than grid, line or banner gets a vertical list.
            mLayoutManager = new LinearLayoutManager(mParent, LinearLayoutManager.VERTICAL, false){
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    startSmoothScroll(getSmoothScroller(this, recyclerView.getContext(), position));
                }
            };
        }
        else{
            // Line and banner modes share a horizontal list.
            mLayoutManager = new LinearLayoutManager(mParent, LinearLayoutManager.HORIZONTAL, false){
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    startSmoothScroll(getSmoothScroller(this, recyclerView.getContext(), position));
                }
            };
        }

        mLayoutManager.setAutoMeasureEnabled(true);
        mLayoutManager.setMeasurementCacheEnabled(true);

        // The layout manager is set before the adapter, so the adapter's first items are laid out
        // by the mode-specific manager.
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Init animate loading
        frameAnimation = (AnimationDrawable)imgLoading.getBackground();

        // Re-attaching a view after onDestroyView reuses the same adapter created in setContext.
        mRecyclerView.setAdapter(mAdapter);

        // The listener must be registered before loadNextPage below, so that the first page's
        // result reaches it.
        setupListenerAdapter();

        // frameAnimation was fetched above, so showLoading can start it right away.
        if (mIsRemoteData) {
            showLoading();
            mAdapter.loadNextPage();
        }
        return layout;
    }

    private void setupListenerAdapter(){
        mAdapter.setDataChangedListenter(new BookInfoAdapter.OnDataChanged(){
            @Override
            public void onDataChanged(List<BookInfoModel> lstAll, List<BookInfoModel> lstAdded) {
                // Hide loading progress
                hideLoading();
                // Reopens paging after each delivered page, whether or not it held any items.
                canLoadMore = true;

                if(layoutNoRecordFound != null)
                    layoutNoRecordFound.setVisibility(View.GONE);

                // An empty or null full list means nothing to show; otherwise the fragment is made
                // visible again, undoing an earlier hide.
                if (lstAll == null || lstAll.size() == 0 ) {
                    if (showNoRecord) {
                        if (layoutNoRecordFound != null)
                            layoutNoRecordFound.setVisibility(View.VISIBLE);
                    }
                    else{
                        // The parent is hidden too, so that an empty section takes no space in its
                        // container.
                        layout.setVisibility(View.GONE);
                        if(layout.getParent() != null)
                            ((View)layout.getParent()).setVisibility(View.GONE);
                    }
                }
                else{
                    layout.setVisibility(View.VISIBLE);
                    if(layout.getParent() != null)
                        ((View)layout.getParent()).setVisibility(View.VISIBLE);
                }

            }
        });
    }

    public void showLoading() {
        // Does nothing before onCreateView has found imgLoading; the background must be an
        // AnimationDrawable, or the cast throws.
        if (imgLoading != null){
            if(frameAnimation == null)
                frameAnimation = (AnimationDrawable)imgLoading.getBackground();

            frameAnimation.start();

            ((View)imgLoading.getParent()).setVisibility(View.VISIBLE);

            // The empty panel is hidden while a page is loading, so the two are never shown
            // together.
            if(layoutNoRecordFound != null)
                layoutNoRecordFound.setVisibility(View.GONE);
        }
    }

    public void hideLoading() {
        // Does nothing before onCreateView has found imgLoading.
        if (imgLoading != null){
            if(frameAnimation == null)
                frameAnimation = (AnimationDrawable)imgLoading.getBackground();

            frameAnimation.stop();

            ((View)imgLoading.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the adapter with a fresh one built from the stored parameters and does nothing
     * before the view exists; the listener is registered again because it was set on the old
     * adapter. No page is requested here.
     */
    public void refreshAdapter(){
        if(mRecyclerView != null) {
            mAdapter = new BookInfoAdapter(mParent, mUrl, mRequestParam, mViewMode);
            mRecyclerView.setAdapter(mAdapter);
            setupListenerAdapter();
        }
    }

    public void loadMorePage(){
        // Unlike the scroll path, this also requires remote data, so banner-mode and local lists
        // never page.
        if(canLoadMore && mIsRemoteData) {
            canLoadMore = false;
            mAdapter.loadNextPage();
            showLoading();
        }
    }

    public AppManager.URLs getUrl(){
        return mUrl;
    }


    public List<RequestParam> getRequestParam(){
        return mRequestParam;
    }

    public BookInfoModel.ViewMode getViewMode(){
        return mViewMode;
    }
}
