/*
 * Transaction history screen with paging, pull-to-refresh and loading of the next page on scroll.
 * setParent must run before onCreateView, because that is where the adapter is created. The page
 * number and the loadingPage flag are shared between the scroll listener, the refresh listener and
 * LoadHistoryHandler. A page value of -1 stops further scroll loads until a refresh resets it to
 * 0. LoadHistoryHandler fetches one page in the background and then replaces or extends the
 * adapter data on the UI thread.
 */
package com.sytarix.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.sytarix.adapter.TransactionHistoryAdapter;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.TransHistory;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryFragment extends BaseFragment{
    private SettingActivity mParent;
    public void setParent(SettingActivity parent) {
        mParent = parent;
        // The adapter is created here, before any view exists, and onCreateView attaches it to the
        // list.
        mAdapter = new TransactionHistoryAdapter(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The spinner is dismissed in onPostExecute or when the load is cancelled.
        showSpinner();

        //Init View
        View view = inflater.inflate(R.layout.setting_transaction_history_fragment, container, false);
        btnBack =  (ImageView) view.findViewById(R.id.btnBack);
        listHistory = (ListView) view.findViewById(R.id.listHistory);
        listHistory.setAdapter(mAdapter);

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 0 also turns scroll paging back on after an empty page has set
                // it to -1. Refresh loads pass false, so they skip the login check and don't leave
                // the screen when they fail.
                page = 0;
                new LoadHistoryHandler(mParent, page, false).execute();
            }
        });


        swipeRefresh.setColorScheme(R.color.color_tab_title,
                R.color.color_tab_title, R.color.color_tab_title, R.color.color_tab_title);


        listHistory.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is only enabled while the list is scrolled to the top, so it
                // doesn't fight with normal list scrolling.
                if(listHistory.getScrollY() == 0){
                    swipeRefresh.setEnabled(true);
                }
                else{
                    swipeRefresh.setEnabled(false);
                }
            }
        });


        //Invoke Back Button
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.showSettingFragment();
            }
        });

        LayoutInflater footerInflater = (LayoutInflater)getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = footerInflater.inflate(R.layout.list_footer_item, null, false);
        listHistory.addFooterView(footerView);

        // The first load uses the current page field, which keeps its value if this view is
        // created again for the same fragment.
        new LoadHistoryHandler(mParent, page, true).execute();

        listHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount) {
                // Fires when the last item is visible and the list is not empty. It is skipped
                // during a refresh, while a page is still loading and after page has been set to -1.
                if(mAdapter != null && mAdapter.getCount() != 0 && !(firstVisibleItem + visibleItemCount < totalItemCount)){
                    // The loadingPage flag blocks a second request while one is still running. The
                    // page number is increased before the request, so page 0 leads to a request
                    // for page 1.
                    if (!swipeRefresh.isRefreshing() && !loadingPage && page >= 0) {
                        loadingPage = true;
                        page++;
                        new LoadHistoryHandler(mParent, page, true).execute();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Raw AsyncTask: the result arrives through onPostExecute(Object), which casts it and passes
     * it to the ArrayList overload.
     */
    private class LoadHistoryHandler extends AsyncTask implements DialogInterface.OnCancelListener{
        private boolean loadFirst;
        private Context context;
        private int current_page;
        /**
         * Set only in the background step, when a load marked as first finds the user logged out.
         */
        private boolean account_error = false;

        public LoadHistoryHandler(Context ctx, int page, boolean first){
            this.context = ctx;
            this.current_page = page;
            this.loadFirst = first;
        }

        @Override
        protected List<TransHistory> doInBackground(Object[] objects) {
            List<TransHistory> lstHistory;
            // The login check applies only to loads created with first set to true, which are the
            // initial load and the scroll loads.
            if (loadFirst && !SessionInfo.isLoggedIn(context)) {
                account_error = true;
                lstHistory = null;
            }
            else
                lstHistory = TransHistory.getTransactionHistory(current_page);

            return lstHistory;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            TransactionHistoryFragment.this.dismissSpinner();
            swipeRefresh.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            TransactionHistoryFragment.this.dismissSpinner();
            swipeRefresh.setRefreshing(false);
            // Clearing the flag lets the next scroll request a page again.
            loadingPage = false;
        }

        @Override
        protected void onPostExecute(Object obj) {
            onPostExecute((ArrayList) obj);
        }

        protected void onPostExecute(ArrayList lstResult) {
            try {
                TransactionHistoryFragment.this.dismissSpinner();
                // The flag is cleared before the result is handled, so scrolling can ask for the
                // next page.
                loadingPage = false;

                // A logged-out user gets a message and is sent back to the settings screen.
                if (loadFirst && account_error) { //if user was logged out
                    Toast.makeText(context, TransactionHistoryFragment.this.getResources().getString(R.string.msg_account_not_validated), Toast.LENGTH_SHORT).show();
                    mParent.showSettingFragment();
                } else {
                    swipeRefresh.setRefreshing(false);
                    // A null result is reported as having no connection. Scroll loads also pass
                    // first as true, so a failed later page leaves the screen as well.
                    if (lstResult == null) {
                        Toast.makeText(context, TransactionHistoryFragment.this.getResources().getString(R.string.text_nointernet), Toast.LENGTH_SHORT).show();
                        if (loadFirst) mParent.showSettingFragment();
                    } else {
                        // For example, if page 3 comes back empty, page becomes -1 and the scroll
                        // guard stops loading. An empty page 0 does not stop paging.
                        if (page > 0 && lstResult.size() == 0) {
                            page = -1;
                        }
                        // The decision uses the page this load asked for, so a later page that
                        // finishes after a refresh has reset page still appends. Page 0 replaces
                        // the list, and any other page appends.
                        if (current_page == 0)
                            mAdapter.setData(lstResult);
                        else
                            mAdapter.addData(lstResult);

                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
    private SwipeRefreshLayout swipeRefresh;
    private ImageView btnBack;
    public TransactionHistoryAdapter mAdapter;
    private ListView listHistory;
    private View footerView;
    /**
     * Last page requested. -1 means no more pages.
     */
    private int page = 0;
    /**
     * True while a scroll-triggered page load is running.
     */
    private boolean loadingPage = false;
}
