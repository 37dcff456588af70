/*
 * Shows the member's registered devices in SettingActivity, with pull to refresh and a footer row.
 * setParent must come first, because it creates the DeviceListAdapter and supplies the context
 * that the tasks and navigation use. Creating the view shows the spinner and starts a first load
 * that checks the login before fetching. A refresh resets page to 0 and fetches without that
 * check. LoadDeviceHandler returns the list or null, and onPostExecute then returns to settings,
 * shows a no-connection message, or replaces or appends the adapter's rows.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.sytarix.adapter.DeviceListAdapter;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.DeviceModel;
import com.sytarix.model.SessionInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends BaseFragment {

    /**
     * At 0, loaded results replace the rows, and any other value makes them append. A refresh
     * resets it to 0, and it becomes -1 when a later page comes back empty.
     */
    private int page = 0;

    // UI common
    private ImageView btnBack;
    private SettingActivity mParent;

    //Device List
    public DeviceListAdapter mAdapter;
    private ListView listDevice;
    private SwipeRefreshLayout swipeRefresh;

    public void setParent(SettingActivity parent) {
        mParent = parent;
        mAdapter = new DeviceListAdapter(parent);
    }

    private View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The spinner is shown before inflation and is dismissed in the first load's
        // onPostExecute.
        showSpinner();
        View view = inflater.inflate(R.layout.setting_device_list_fragment, container, false);

        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        listDevice = (ListView) view.findViewById(R.id.listDevice);

        //Pull to refresh reloads the device list
        listDevice.setAdapter(mAdapter);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                page = 0;
                // Passing false skips the login check, and only the swipe indicator shows
                // progress.
                new LoadDeviceHandler(mParent, false).execute();
            }
        });
        // Scheme colors for animation
        swipeRefresh.setColorScheme(R.color.color_tab_title, R.color.color_tab_title, R.color.color_tab_title, R.color.color_tab_title);

        //Enable pull to refresh only when the list is at the top
        listDevice.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = listDevice.getScrollY();
                // Pull to refresh works only while the list's scroll offset is 0.
                if (scrollY == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.showSettingFragment();
            }
        });
        LayoutInflater inflaterF = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflaterF.inflate(R.layout.list_footer_item, null, false);
        // The footer is added after the adapter is set, using an inflater from the application
        // context.
        listDevice.addFooterView(footerView);
        //Load Data
        new LoadDeviceHandler(mParent, true).execute();
        return view;
    }

    private class LoadDeviceHandler extends AsyncTask implements DialogInterface.OnCancelListener {
        private Context context;
        private boolean loadFirst;
        private boolean account_error = false;

        public LoadDeviceHandler(Context context, boolean _load) {
            super();
            this.context = context;
            this.loadFirst = _load;
        }

        @Override
        protected List<DeviceModel> doInBackground(Object[] params) {
            // tmp stays null when the login check fails. account_error lets onPostExecute tell
            // that case apart from a failed fetch.
            List<DeviceModel> tmp = null;
            if (loadFirst) {
                if (!SessionInfo.isLoggedIn(context)) {
                    account_error = true;
                } else {
                    tmp = DeviceModel.getListDevice();
                }
            } else {
                tmp = DeviceModel.getListDevice();
            }
            return tmp;
        }

        @Override
        public void onCancel(DialogInterface dialoginterface) {
            dismissSpinner();
            swipeRefresh.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissSpinner();
            swipeRefresh.setRefreshing(false);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Forwards to the typed overload below. The result must be an ArrayList or null for
            // the cast to succeed.
            onPostExecute((ArrayList) obj);
        }

        protected void onPostExecute(ArrayList lstResult) {
            try {
                dismissSpinner();
                // A missing login shows a message and returns to settings. No request was made in
                // this case.
                if (loadFirst && account_error) {
                    Toast.makeText(context, getResources().getString(R.string.msg_account_not_validated), Toast.LENGTH_SHORT).show();
                    mParent.showSettingFragment();
                } else {
                    swipeRefresh.setRefreshing(false);
                    if (lstResult == null) {
                        Toast.makeText(context, getResources().getString(R.string.text_nointernet), Toast.LENGTH_SHORT).show();
                        // A failed first load leaves this screen. A failed refresh stays on it, so
                        // the user can pull again.
                        if (loadFirst)
                            mParent.showSettingFragment();
                    } else {
                        // For example, with page 2 an empty result sets page to -1. That value is
                        // not 0, so the empty list is appended and the rows stay as they were.
                        if (page > 0 && lstResult.size() == 0) {
                            page = -1;
                        }
                        //Render result
                        if (page == 0) {
                            mAdapter.setData(lstResult);
                        } else {
                            mAdapter.addData(lstResult);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
