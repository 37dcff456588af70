/*
 * Shows items of type T in a ListView, and also in a grid when a subclass enables it. Both views
 * share one adapter over the items list, so switching mode only swaps which view is visible.
 * Subclasses supply row layouts, row binding, header and footer views and an optional Loader. When
 * the adapter builds the last row, checkLoadNext requests the next page through Invoker and
 * appends it, so rows load page by page as they are shown. setItems must be called first: items
 * stays null until then, and the adapter shows no rows before that.
 */
package com.sytarix.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valmerel.ICancelableTask;
import com.valmerel.IProgressWatcher;
import com.valmerel.Loader;
import com.valmerel.PaginatedLoader;
import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.sytarix.komo.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

public abstract class MyListView<T> extends FrameLayout {

    public enum DisplayMode
    {
        List,
        Grid
    }

    /**
     * Called only when the loader is a PaginatedLoader; see notifyItems.
     */
    private OnItemsObserverListerner observerListerner;
    public ListView listView;
    public GridViewWithHeaderAndFooter gridView;
    /**
     * One adapter instance serves both the list and the grid, so a single change notification
     * reaches both views.
     */
    BaseAdapter baseAdapter;

    public boolean isShowList() {
        return DisplayMode.List == currentMode;
    }

    public void setObserverListerner(OnItemsObserverListerner o) {
        observerListerner = o;
    }

    /**
     * Set on both views so scrolling is still observed after switching between list and grid.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        listView.setOnScrollListener(onScrollListener);
        if (gridView != null) {
            gridView.setOnScrollListener(onScrollListener);
        }
    }

    public DisplayMode getCurrentMode() {
        return currentMode;
    }


    /**
     * Chooses the row layout and the binding method in getView; only showList and showGrid change
     * it.
     */
    private DisplayMode currentMode;

    public void showList() {
        currentMode = DisplayMode.List;
        listView.setVisibility(View.VISIBLE);
        if (gridView != null)
            gridView.setVisibility(View.GONE);

    }

    /**
     * Both views get the same position, so the hidden view is already aligned when it is shown.
     */
    public void setSelectionIndex(int index) {
        listView.setSelection(index);
        if (gridView != null) {
            gridView.setSelection(index);
        }
    }

    /**
     * Does nothing when supportGridMode is false, so the list stays shown and the mode stays List.
     */
    public void showGrid() {
        if (supportGridMode()) {
            currentMode = DisplayMode.Grid;
            listView.setVisibility(View.GONE);
            if (gridView != null)
                gridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read during construction to decide whether the grid is built at all; a subclass overrides it
     * to return true to get grid mode.
     */
    protected boolean supportGridMode() {
        return false;
    }

    /**
     * onGotItems receives the number of items held so far and the loader's total result count.
     */
    public interface OnItemsObserverListerner {
        void onNoItem();

        void onGotItems(int loadedCount, int totalCount);
    }

    Context mContext;

    /**
     * The hooks supportGridMode, getHeaderView, getFooterView and getGridColumnWidthDimenId are
     * called from this constructor, before any subclass constructor body runs, so overrides see
     * the subclass's own fields still at their default values.
     */
    public MyListView(Context context) {
        super(context);

        mContext = context;

        currentMode = DisplayMode.List;

        selectedIndex = -1;

        // List View
        listView = new ListView(context);

        int bgColor = Color.TRANSPARENT;

        setListViewBackgroundColor(bgColor);
        setListViewBackgroudCache(bgColor);

        this.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        baseAdapter = new BaseAdapter() {

            // Reuses convertView when one is given; otherwise inflates the list or grid layout for
            // the current mode. Building the last row, at position items.size() - 1, calls
            // checkLoadNext, which starts a page load only when a loader exists and no load is
            // running.
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = null;
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = LayoutInflater.from(getContext()).inflate(isShowList() ? getItemLayoutId() : getItemGridLayoutId(), null);
                }
                T t = items.get(position);
                if (isShowList())
                    setupItem(position, t, view);
                else
                    setupGridItem(position, t, view);
                if (position == items.size() - 1) {
                    checkLoadNext();
                }

                return view;
            }

            public long getItemId(int pos) {
                return pos;
            }

            public Object getItem(int pos) {
                return items.get(pos);
            }

            public int getCount() {
                // Reports zero until setItems has run, so neither view asks for a row before items
                // exists.
                return items == null ? 0 : items.size();
            }
        };

        // 头部
        View header = getHeaderView();

        if (header != null) {
            // Passing false makes the header unselectable, so it sends no click events. Header and
            // footer are added before setAdapter, because ListView on older Android accepts them
            // only before an adapter is set.
            listView.addHeaderView(header, null, false);
        }

        // 尾部
        View footer = getFooterView();

        if (footer != null) {
            listView.addFooterView(footer, null, false);
        }

        // The list header shifts positions by one in list mode
        boolean supportHeader = header != null;

        listView.setAdapter(baseAdapter);

        // Shared by both views. In list mode with a header, position 1 is the first item and
        // becomes index 0; in grid mode the position is passed on unchanged. getItemAt returns
        // null for any index outside items.
        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClicked != null) {
                    int index = position;
                    if (supportHeader && currentMode == DisplayMode.List)
                        index--;
                    onItemClicked.clicked(index, getItemAt(index));
                }
            }

        };

        listView.setOnItemClickListener(itemClick);

        AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {

            // Returns the listener's result, or false when no listener is set, which leaves the
            // long press unhandled.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean ret = false;

                if (onItemLongClicked != null) {

                    int index = position;
                    if (supportHeader && currentMode == DisplayMode.List) {
                        index--;
                    }
                    ret = onItemLongClicked.longClicked(index, getItemAt(index), view);
                }

                return ret;
            }
        };

        listView.setOnItemLongClickListener(itemLongClick);


        //////////////////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////////////GridView//////////////////////////////////////////////
        //////////////////////////////////////////////////////////////////////////////////////////////

        if (supportGridMode()) {
            // Uses the same adapter and listeners as the list, and stays hidden until showGrid is
            // called.
            gridView = new GridViewWithHeaderAndFooter(context);

            gridView.setBackgroundColor(getResources().getColor(R.color.white));
            gridView.setSelector(getResources().getDrawable(R.drawable.book_list_item_background));
            gridView.setOnItemClickListener(itemClick);
            gridView.setOnItemLongClickListener(itemLongClick);
            gridView.setStretchMode(GridViewWithHeaderAndFooter.STRETCH_COLUMN_WIDTH);
            // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many columns of the given width as the
            // view allows, then widens them to fill the row.
            gridView.setNumColumns(GridViewWithHeaderAndFooter.AUTO_FIT);

            gridView.setColumnWidth(getResources().getDimensionPixelSize(getGridColumnWidthDimenId()));

            // 尾部
            View footerGrid = getFooterView();
            // getFooterView and getHeaderView are called again so the grid gets its own view
            // instances, because one view cannot have two parents. The default hooks inflate a new
            // view on every call.
            if (footerGrid != null) {
                gridView.addFooterView(footerGrid, null, false);
            }

            // 头部
            View headerGrid = getHeaderView();
            if (headerGrid != null) {
                gridView.addHeaderView(headerGrid, null, false);
            }

            gridView.setAdapter(baseAdapter);

            gridView.setVisibility(GONE);

            this.addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Always starts in list mode, whether or not the grid exists.
        showList();
    }


    protected int getGridColumnWidthDimenId() {
        return R.dimen.library_grid_item_width;
    }

    protected View getFooterView() {
        return View.inflate(mContext, R.layout.item_list_book_footer, null);
    }

    protected View getHeaderView() {
        return View.inflate(mContext, R.layout.item_list_book_header, null);
    }

    /**
     * Layout inflated for a row in list mode; getItemGridLayoutId plays the same part in grid
     * mode.
     */
    protected int getItemLayoutId() {
        return R.layout.library_view_item_list;
    }

    protected int getItemGridLayoutId() {
        return R.layout.library_view_item_grid;
    }

    /**
     * Called for every row built in list mode to fill the view from the item; the default does
     * nothing. setupGridItem is the grid-mode counterpart.
     */
    protected void setupItem(int index, T item, View view) {
    }

    ;

    protected void setupGridItem(int index, T item, View view) {
    }

    int selectedIndex;

    /**
     * Stores index without checking its range. When fireEvent is true and a click listener is set,
     * index must lie within items, because items.get is used directly.
     */
    public void setSelectedItem(int index, boolean fireEvent) {
        selectedIndex = index;
        if (onItemClicked != null && fireEvent) {
            onItemClicked.clicked(selectedIndex, items.get(selectedIndex));
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public interface OnItemClicked<T> {
        void clicked(int index, T item);
    }

    public interface OnItemLongClicked<T> {
        boolean longClicked(int index, T item, View view);
    }

    /**
     * Returns null for an index below 0 or past the end, and also while items is null.
     */
    public T getItemAt(int index) {
        return items != null && index < items.size() && index >= 0 ? items.get(index) : null;
    }

    List<T> items;

    public void setItems(List<T> items) {
        // The list is copied, so later adds and removes never touch the caller's list. A pending
        // load is cancelled and paging starts again: page 0 from the loader is appended after
        // these items.
        this.items = new ArrayList<T>(items);
        nextPageIndex = 0;
        if (task != null)
            task.cancel();
        isLoading = false;
        noResult = false;
        refreshListView();
        checkLoadNext();
    }

    /**
     * Inserts at the front, index 0, not at the end.
     */
    public void addItem(T item) {
        addItem(0, item);
    }

    /**
     * Replaces the element at index by removing it and inserting the new one there, so index must
     * lie within items.
     */
    public void updateItem(int index, T item){
        if (items!=null){
            items.remove(index);
            items.add(index, item);
            refreshListView();
        }
    }

    /**
     * Returns the first index whose item isEqual matches against id, or -1 if none does. The
     * default isEqual always returns false, so without an override the result is always -1.
     */
    public int findItem(String id) {
        int ret = -1;

        if (items != null) {
            int count = this.getItemCount();
            for (int i = 0; i < count; i++) {
                if (isEqual(id, this.items.get(i))) {
                    ret = i;
                    break;
                }
            }
        }

        return ret;
    }

    protected boolean isEqual(String id, T item) {
        // Default Implement
        return false;
    }

    /**
     * Does nothing before setItems. An index equal to the size appends, as List.add allows.
     */
    public void addItem(int index, T item) {
        if (items != null) {
            items.add(index, item);
            refreshListView();
        }
    }

    /**
     * Ignores an index outside items instead of throwing.
     */
    public void removeItem(int index) {
        if (items != null && index >= 0 && index < this.getItemCount()) {
            items.remove(index);
            refreshListView();
        }
    }

    /**
     * Removes every element equal to item. After each removal, i and count step back so the
     * element that moved into slot i is checked too. For [a, b, a] with item a: i=0 removes the
     * first a, b at 0 is kept, then a at 1 is removed, leaving [b].
     */
    public void removeItem(T item) {
        int count = this.getItemCount();
        for (int i = 0; i < count; i++) {
            if (this.getItemAt(i).equals(item)) {
                removeItem(i);
                i--;
                count--;
            }
        }
    }

    public void refreshListView() {

        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    private ICancelableTask task;

    /**
     * Cancels any running load, empties items while keeping the same list object, and restarts
     * paging. Unlike setItems it starts no load: with no rows the adapter builds none, so
     * checkLoadNext runs again only once setItems or addItem produces rows.
     */
    public void reset() {

        if (task != null) {
            task.cancel();
            task = null;
        }

        if (items != null)
            items.clear();

        nextPageIndex = 0;
        noResult = false;
        isLoading = false;

        refreshListView();
    }

    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * Asked again on every checkLoadNext call; the default null turns paging off.
     */
    protected Loader<T> getLoader() {
        return null;
    }

    Loader<T> loader;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    OnItemClicked<T> onItemClicked;

    public void setOnItemClicked(OnItemClicked<T> eh) {
        onItemClicked = eh;
    }

    OnItemLongClicked<T> onItemLongClicked;

    public void setOnItemLongClicked(OnItemLongClicked<T> eh) {
        onItemLongClicked = eh;
    }

    /**
     * Reports only when the loader is a PaginatedLoader and an observer is set: onNoItem for zero
     * items, otherwise onGotItems with the loader's total.
     */
    private void notifyItems() {

        int count = this.getItemCount();

        if (loader != null && loader instanceof PaginatedLoader) {

            PaginatedLoader pageLoader = (PaginatedLoader) loader;

            if (observerListerner != null) {

                if (count == 0) {
                    observerListerner.onNoItem();
                } else {
                    observerListerner.onGotItems(count, pageLoader.getTotalResult());
                }
            }
        }
    }

    boolean isLoading = false;
    boolean noResult = false;
    int pageSize = 10;
    /**
     * Zero-based index of the page to request next, with pageSize items asked per page. setItems
     * and reset set it to 0, and each non-empty page advances it by one.
     */
    int nextPageIndex = -1;

    private void checkLoadNext() {
        loader = getLoader();
        // isLoading keeps one request in flight at a time. noResult stops all requests after an
        // empty page, until reset or setItems.
        if (loader != null && !isLoading && !noResult) {
            isLoading = true;
            // operate calls loader.loadNext with the current page index and size, and updateUI
            // receives the result. The returned task is kept so that setItems and reset can cancel
            // it.
            task = Invoker.invoke(new Task<Void, List<T>>() {

                                      public List<T> operate(Void... params) throws Exception {
                                          return loader.loadNext(nextPageIndex, pageSize);
                                      }

                                      public String getDescription() {
                                          return null;
                                      }

                                      public void updateUI(List<T> ret) {
                                          isLoading = false;
                                          // A null or empty page ends paging. The observer hears
                                          // onNoItem only when nothing at all is held, so an empty
                                          // page after earlier items sends no event.
                                          if (ret == null || ret.size() == 0) {
                                              noResult = true;
                                              if (getItemCount() == 0) {
                                                  notifyItems();
                                              }
                                          } else {
                                              // For example, after pages 0 and 1 of 10 items each,
                                              // nextPageIndex is 2 and 20 items are held. The
                                              // refresh rebuilds the rows, and building the new
                                              // last row asks for page 2.
                                              nextPageIndex++;
                                              items.addAll(ret);
                                              refreshListView();
                                              notifyItems();
                                          }
                                      }

                                  },
                    progressIndicator != null ?
                            progressIndicator :
                            new IProgressWatcher() {
                                public void onInfo(String info) {
                                }

                                public void onTaskBegins() {
                                }

                                public void onTaskEnds() {
                                }
                            },
                    new Void[]{null});
        }
    }

    ;

    /**
     * Used by loads started after this call. Without one, loads get a watcher that ignores every
     * event.
     */
    public void setProgressIndicator(IProgressWatcher progressIndicator) {
        this.progressIndicator = progressIndicator;
    }

    IProgressWatcher progressIndicator;

    /**
     * Affects only the list; the grid's divider is left as it is.
     */
    public void setDeviderHeight(int height) {
        listView.setDividerHeight(height);
    }

    public void setDeviderDrawable(Drawable drawable) {
        listView.setDivider(drawable);
    }


    public void setListViewBackgroundColor(int c) {
        listView.setBackgroundColor(c);

    }


    public void setListViewBackgroudCache(int c) {
        listView.setCacheColorHint(c);
    }


    /**
     * gridView exists only if supportGridMode returned true at construction, and both grid setters
     * need that.
     */
    public void setGridViewBackgroundColor(int c) {
        gridView.setBackgroundColor(c);

    }


    public void setGridViewBackgroudCache(int c) {
        gridView.setCacheColorHint(c);
    }


}
