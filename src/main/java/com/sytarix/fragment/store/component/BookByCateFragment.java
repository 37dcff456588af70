/*
 * Shows a paged list of books for a category, publisher or author, laid out as a grid, a
 * horizontal list or a vertical list, with a popup menu of categories anchored to the activity's
 * right header button. Callers configure it through setContext, setCateId, setTitle and
 * setLoadMore. Then either onCreateView or reloadData binds the adapter, starts loading the next
 * page when data is remote, and rebuilds the category menu. The adapter's data-changed callback
 * hides the loading image, stops paging once a page comes back empty, and switches between the
 * book list and the no-records layout. Picking a menu item reconfigures the activity's shared grid
 * fragment and shows it in the main view.
 */
package com.sytarix.fragment.store.component;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.adapter.store.BookCategoryAdapter;
import com.sytarix.adapter.store.BookInfoAdapter;
import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.model.store.BookCategoryModel;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.util.CustomRecyclerView;
import com.sytarix.util.RequestParam;

import java.util.List;

public class BookByCateFragment extends BookInfoListFragment {
    /**
     * Hidden whenever the menu is rebuilt, and shown once a load returns no new items.
     */
    View footerListView;
    RelativeLayout layoutBookMain;
    LinearLayout layoutNoRecordFound;
    /**
     * Passed to the menu adapter; in publisher and author modes it is also sent as the "id"
     * parameter of the next query.
     */
    String mParentCateId;
    String mTitle;
    private PopupWindow popMenu;
    private View menuView;
    BookCategoryAdapter menuAdapter;
    TextView menuPopupTitle;
    ListView menuListView;
    /**
     * Selects which endpoint and parameters a menu choice uses; defaults to BY_CATEGORY.
     */
    BookCategoryModel.CategoryLoadType mCategoryLoadType=BookCategoryModel.CategoryLoadType.BY_CATEGORY;
    BookInfoAdapter.OnDataChanged adapterChanged = new BookInfoAdapter.OnDataChanged() {
        // Called by the adapter after a load, where lstAdded is the page just fetched. A non-empty
        // page re-enables paging, while a null or empty one disables it and shows the footer.
        @Override
        public void onDataChanged(List<BookInfoModel> lstAll, List<BookInfoModel> lstAdded) {
            hideLoading();
            canLoadMore = true;
            if (lstAdded == null || lstAdded.size() == 0) {
                canLoadMore = false;
                footerListView.setVisibility(View.VISIBLE);
            }
            // The empty state is judged on all loaded data rather than the last page, so an empty
            // later page keeps the list visible.
            if(mAdapter.getLoadedData().size()==0){
                layoutBookMain.setVisibility(View.GONE);
                layoutNoRecordFound.setVisibility(View.VISIBLE);
            }else{
                layoutBookMain.setVisibility(View.VISIBLE);
                layoutNoRecordFound.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Shared by the activity's back and right header buttons, which it tells apart by view id.
     */
    View.OnClickListener btnClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == mParent.btnBack.getId())
                mParent.onBackPressed();
            else if (view.getId() == mParent.btnMenuRight.getId()) {
                showMenu(view);
            }
        }
    };
    /**
     * Builds a new popup and adapter on each call, using the current mParentCateId and
     * mCategoryLoadType. menuView must already be inflated, which onCreateView does before its own
     * call.
     */
    public void loadCateMenu() {
        WindowManager wm = (WindowManager) mParent.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        LinearLayout ly = (LinearLayout) menuView.findViewById(R.id.storeMenuWrapper);
        menuListView = (ListView) menuView.findViewById(R.id.listCategoryMenu);
        menuPopupTitle = (TextView) menuView.findViewById(R.id.menuPopupTitle);
        // popup width in dp is stored in the wrapper's tag
        int popUpWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(ly.getTag().toString()), metrics));
        popMenu = new PopupWindow(menuView, popUpWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background drawable is set so that outside touches can dismiss the popup.
        popMenu.setBackgroundDrawable(new BitmapDrawable());
        popMenu.setOutsideTouchable(true);
        menuAdapter = new BookCategoryAdapter(mParent, mParentCateId, mParent.btnMenuRight, menuListView,mCategoryLoadType);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                popMenu.dismiss();
                BookCategoryModel itemModel = menuAdapter.getItem(i);
                if (mParent.bookGridFragment == null)
                    mParent.bookGridFragment = new BookByCateFragment();
                // Publisher and author modes keep the parent id, send the picked item as "cate",
                // and keep the current load type and title. Category mode drills down instead,
                // making the picked item the new parent id and title.
                if (mCategoryLoadType == BookCategoryModel.CategoryLoadType.BY_PUBLISHER) {
                    mParent.bookGridFragment.setContext(mParent, AppManager.URLs.STORE_BOOK_PUBLISHER, RequestParam.build("id",mParentCateId,"cate",itemModel.id), BookInfoModel.ViewMode.MODE_GRID, true);
                    mParent.bookGridFragment.setCateId(mParentCateId, mCategoryLoadType);
                }else if(mCategoryLoadType== BookCategoryModel.CategoryLoadType.BY_AUTHOR){
                    mParent.bookGridFragment.setContext(mParent, AppManager.URLs.STORE_BOOK_AUTHOR, RequestParam.build("id",mParentCateId,"cate",itemModel.id), BookInfoModel.ViewMode.MODE_GRID, true);
                    mParent.bookGridFragment.setCateId(mParentCateId, mCategoryLoadType);
                }else {
                    mParent.bookGridFragment.setContext(mParent, AppManager.URLs.STORE_BOOK_BY_CATEGORY, RequestParam.build("id",itemModel.id), BookInfoModel.ViewMode.MODE_GRID, true);
                    mParent.bookGridFragment.setCateId(itemModel.id, BookCategoryModel.CategoryLoadType.BY_CATEGORY);
                    mParent.bookGridFragment.setTitle(itemModel.name);
                }
                mParent.bookGridFragment.setLoadMore(true);
                mParent.bookGridFragment.reloadData();
                mParent.addFragmentToMainView(mParent.bookGridFragment);
            }
        });
        // Hiding the footer here means it only reappears after the next empty page.
        footerListView.setVisibility(View.GONE);
        menuAdapter.loadData();
    }

    /**
     * Toggles the popup; focus is enabled after showing, and update() applies that change to the
     * window already on screen.
     */
    private void showMenu(View v) {
        if (popMenu.isShowing()) {
            popMenu.dismiss();
        } else {
            popMenu.showAsDropDown(mParent.btnMenuRight);
            popMenu.setFocusable(true);
            popMenu.update();
        }
    }
    /**
     * Does nothing until onCreateView has set mRecyclerView; before that, onCreateView performs
     * the same binding and loading itself.
     */
    public void reloadData() {
        if (mRecyclerView != null) {
            layoutBookMain.setVisibility(View.VISIBLE);
            layoutNoRecordFound.setVisibility(View.GONE);
            mRecyclerView.scrollTo(0, 0);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            // The loading image appears only when the adapter holds no data, so existing items
            // stay visible while the next page loads.
            if (mIsRemoteData) {
                if (mAdapter.getLoadedData().size() == 0)
                    showLoading();
                mAdapter.loadNextPage();
            }
            mAdapter.setDataChangedListenter(adapterChanged);
            mParent.btnBack.setOnClickListener(btnClick);
            loadCateMenu();
        }
    }
    /**
     * Assumes mParent, mAdapter and mViewMode were set through setContext before the view is
     * created, since each is used unchecked below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_store_fragment_book_cate, container, false);
        imgLoading=(ImageView)view.findViewById(R.id.imgLoading);
        mRecyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);
        txtCateTitle = (TextView) view.findViewById(R.id.txtCateTitle);
        footerListView = view.findViewById(R.id.footerListView);
        layoutNoRecordFound=(LinearLayout)view.findViewById(R.id.layoutNoRecordFound);
        layoutBookMain=(RelativeLayout) view.findViewById(R.id.layoutBookMain);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(listScrollEvent);
        mRecyclerView.setFocusable(false);
        mRecyclerView.setHorizontalScrollBarEnabled(false);
        mRecyclerView.setVerticalScrollBarEnabled(false);
        // Inflated without a parent because it becomes the content of the PopupWindow built in
        // loadCateMenu.
        menuView = LayoutInflater.from(mParent).inflate(R.layout.book_store_menu_category, null);
        mParent.btnMenuRight.setOnClickListener(btnClick);
        mParent.btnBack.setOnClickListener(btnClick);
        if (mViewMode == BookInfoModel.ViewMode.MODE_GRID) {
            DisplayMetrics displayMetrics = mParent.getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            // item width in dp is stored in the recycler view's tag
            int itemWidth = Integer.parseInt(mRecyclerView.getTag().toString());
            mLayoutManager = new GridLayoutManager(mParent, (int) (dpWidth / itemWidth + 0.5f)) {
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    // Each of the three layout managers routes smooth scrolling through
                    // getSmoothScroller, so all view modes scroll the same way.
                    startSmoothScroll(getSmoothScroller(this, recyclerView.getContext(), position));
                }
            };
        } else if (mViewMode == BookInfoModel.ViewMode.MODE_LINE ||
                mViewMode == BookInfoModel.ViewMode.MODE_BANNER) {
            // Line and banner modes scroll horizontally; any other non-grid mode gets a vertical
            // list.
            mLayoutManager = new LinearLayoutManager(mParent, LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    startSmoothScroll(getSmoothScroller(this, recyclerView.getContext(), position));
                }
            };
        } else {
            mLayoutManager = new LinearLayoutManager(mParent, LinearLayoutManager.VERTICAL, false) {
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    startSmoothScroll(getSmoothScroller(this, recyclerView.getContext(), position));
                }
            };
        }
        mLayoutManager.setMeasurementCacheEnabled(true);
        mLayoutManager.setAutoMeasureEnabled(true);
        mLayoutManager.setItemPrefetchEnabled(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The cast requires imgLoading's background to be an AnimationDrawable.
        frameAnimation = (AnimationDrawable) imgLoading.getBackground();
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setDataChangedListenter(adapterChanged);
        if (mIsRemoteData) {
            mAdapter.loadNextPage();
        }
        // Applies a title that was set before the view existed, when txtCateTitle was still null.
        setTitle(mTitle);
        loadCateMenu();
        // The loading image is shown after the page load has started, and only when the adapter
        // holds no data yet.
        if (mAdapter.getLoadedData().size() == 0) {
            showLoading();
        }
        return view;
    }
    /**
     * Stores the title so onCreateView and refreshTitle can apply it later; the header text is set
     * at once, which needs mParent.
     */
    @Override
    public void setTitle(String title){
        mTitle=title;
        if(txtCateTitle!=null)
            txtCateTitle.setText(title);
        mParent.setHeaderText(title);
    }
    public void refreshTitle(){
        mParent.setHeaderText(mTitle);
        if(txtCateTitle!=null)
            txtCateTitle.setText(mTitle);
    }
    /**
     * Only stores the values; they take effect at the next loadCateMenu, run from reloadData or
     * onCreateView.
     */
    public void setCateId(String cateId,BookCategoryModel.CategoryLoadType categoryLoadType){
        mParentCateId=cateId;
        mCategoryLoadType=categoryLoadType;
    }
    /**
     * Returns 0 when no adapter has been set.
     */
    public int getPage(){
        return mAdapter!=null?mAdapter.getPage():0;
    }
    public void setPage(int page){
        if(mAdapter!=null){
            mAdapter.setPage(page);
        }
    }
    /**
     * Only sets the flag; the data-changed listener resets it after each load, based on whether
     * that page was empty.
     */
    public void setLoadMore(boolean loadMore){
        canLoadMore=loadMore;
    }
}
