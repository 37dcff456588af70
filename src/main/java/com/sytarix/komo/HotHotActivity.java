/*
 * Shows a searchable list of items fetched in the background by HotHotService, with
 * pull-to-refresh, and opens a chosen item's URL in an embedded WebView. Every load goes through
 * doSearch, which starts a LoadHotHotHandler with the current search text. The handler fills the
 * adapter, or shows the no-network panel when the service returns null. The showSpinner flag is
 * shared between the callers and the handler: callers set it to true to get a blocking spinner for
 * one load, and onPreExecute clears it, so swipe refreshes show only the swipe indicator.
 */
package com.sytarix.komo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.adapter.HotHotAdapter;
import com.sytarix.model.HotHotModel;
import com.sytarix.service.HotHotService;

import java.util.ArrayList;
import java.util.List;

public class HotHotActivity extends BaseAppCompatActivity {

	private ListView lstHotHot;
	private SwipeRefreshLayout swipeRefresh;

	private HotHotAdapter adapter;
	private Animation slide_left_in;
	private Animation slide_left_out;

	private EditText txtSearchHotHot;
	private LinearLayout layoutNoNetwork;
	private ImageButton btnSearchHotHot;

	private TextView tvTitle;
	private WebView hothotWebView;
	private ImageView btnBack;

	/**
	 * Starts true so the first load from onCreate shows the spinner.
	 */
	private boolean showSpinner = true;

	@Override
	public void onResume() {
		super.onResume();

		String screenName = getLocalClassName();
		// Returns true once per screen after a configuration change, so the layout is rebuilt in
		// the new locale and the list is fetched again.
		if (KOMOApplication.localConfigurationChanged(screenName)) {
			initView();
			doSearch();
		}

		// Each return to the screen while the no-network panel is showing retries the load, with
		// the spinner.
		if (layoutNoNetwork.getVisibility() == View.VISIBLE) {
			showSpinner = true;
			doSearch();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		doSearch();
	}

	public void loadHotNews(String urlHotNews) {
		// An empty URL leaves the list visible and changes nothing; otherwise the list is hidden
		// and the spinner stays up until onPageFinished dismisses it.
		if (!urlHotNews.equals("")) {
			btnBack.setVisibility(View.VISIBLE);
			hothotWebView.setVisibility(View.VISIBLE);
			swipeRefresh.setVisibility(View.GONE);

			showSpinner();
			hothotWebView.loadUrl(urlHotNews);
		}
	}

	private void initView() {
		// Inflates a fresh layout each time, so every view field, the animations and the adapter
		// are rebound here. A rebuilt screen shows an empty list until the next doSearch finishes.
		setContentView(R.layout.activity_hothot);

		btnSearchHotHot = (ImageButton) findViewById(R.id.btnSearchHotHot);
		txtSearchHotHot = (EditText) findViewById(R.id.txtSearchHotHot);
		layoutNoNetwork = (LinearLayout) findViewById(R.id.layoutNoNetwork);

		hothotWebView = (WebView) findViewById(R.id.hothotWebView);
		btnBack = (ImageView) findViewById(R.id.btnBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		lstHotHot = (ListView) findViewById(R.id.lstHotHot);
		slide_left_in = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slide_left_out = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

		View viewFooterEmpty = View.inflate(this, R.layout.layout_common_empty_footer, null);
		lstHotHot.addFooterView(viewFooterEmpty);

		adapter = new HotHotAdapter(this);
		lstHotHot.setAdapter(adapter);

		// Initialize SwipeRefreshLayout
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// No showSpinner change here, so a swipe shows only the swipe indicator, which
				// onPostExecute or onCancelled turns off.
				doSearch();
			}
		});
		swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.color_tab_title));

		lstHotHot.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				swipeRefresh.setEnabled(lstHotHot.getScrollY() == 0);
			}
		});

		txtSearchHotHot.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					showSpinner = true;
					doSearch();
					return true;
				}
				return false;
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnBack.setVisibility(View.GONE);
				hothotWebView.setVisibility(View.GONE);
				swipeRefresh.setVisibility(View.VISIBLE);
			}
		});

		hothotWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				dismissSpinner();
			};
		});

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open search box, clearing its text and reloading the unfiltered
		// list. Next it closes the web view. Only after both does it leave the screen.
		if (txtSearchHotHot.getVisibility() == View.VISIBLE) {
			txtSearchHotHot.setText("");
			txtSearchHotHot.setVisibility(View.GONE);
			tvTitle.setVisibility(View.VISIBLE);
			showSpinner = true;
			doSearch();
		} else if (btnBack.getVisibility() == View.VISIBLE) {
			btnBack.setVisibility(View.GONE);
			hothotWebView.setVisibility(View.GONE);
			swipeRefresh.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	public void searchClicked(View v) {
		// The first tap only reveals the search box. A later tap with an empty box behaves like
		// Back; with text in the box it runs the search.
		if (txtSearchHotHot.getVisibility() != View.VISIBLE) {
			txtSearchHotHot.setVisibility(View.VISIBLE);
			txtSearchHotHot.requestFocus();
			tvTitle.setVisibility(View.GONE);
		} else {
			if(txtSearchHotHot.getText().toString().equals("") && txtSearchHotHot.getVisibility() == View.VISIBLE)
				onBackPressed();
			else
			{
				showSpinner = true;
				doSearch();
			}

		}
	}

	private void doSearch() {
		// The text is read now, so an empty box fetches the unfiltered list. The keyboard is
		// hidden afterwards from whichever view has focus.
		new LoadHotHotHandler(HotHotActivity.this, txtSearchHotHot.getText().toString()).execute();

		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private class LoadHotHotHandler extends AsyncTask<Object, Void, List<HotHotModel>> implements DialogInterface.OnCancelListener {

		/**
		 * Fixed at construction, so edits to the box during the load do not change which result is
		 * shown or whether the badge is updated.
		 */
		private String searchKey;

		private Context context;

		@Override
		protected List<HotHotModel> doInBackground(Object[] params) {
			HotHotService service = new HotHotService();
			return service.execute(searchKey);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dismissSpinner();
			swipeRefresh.setRefreshing(false);
		};

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissSpinner();
			swipeRefresh.setRefreshing(false);
		}

		@Override
		protected void onPostExecute(List<HotHotModel> result) {
			// Delegates to the raw ArrayList overload, which does all the UI work.
			onPostExecute((ArrayList<?>) result);
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(ArrayList lstResult) {
			dismissSpinner();
			swipeRefresh.setRefreshing(false);

			// Null means the fetch failed: the no-network panel replaces the list. An empty list
			// only shows a toast and clears the adapter.
			if (lstResult == null) {
				layoutNoNetwork.setVisibility(View.VISIBLE);
				swipeRefresh.setVisibility(View.GONE);
			} else {
				if (lstResult.size() == 0) {
					Toast.makeText(HotHotActivity.this, R.string.msg_no_hothot, Toast.LENGTH_LONG).show();

					adapter.setLstHotHot(lstResult);
					adapter.notifyDataSetChanged();

				} else {
					layoutNoNetwork.setVisibility(View.GONE);
					swipeRefresh.setVisibility(View.VISIBLE);

					adapter.setLstHotHot(lstResult);
					adapter.notifyDataSetChanged();

					// The tab badge counts new items only for unfiltered loads and only when the
					// badge view exists. For example, a count of 3 sets the badge to "3" and shows
					// it, while 0 clears and hides it.
					if ((searchKey.isEmpty()) && BaseActivity.mTabActivity.mBadgeViewHotHot != null) {
						int hothotNumber = HotHotModel.GetNewHothotNumber(lstResult, true);
						if (hothotNumber > 0) {
							BaseActivity.mTabActivity.mBadgeViewHotHot.setText(String.valueOf(hothotNumber));
							BaseActivity.mTabActivity.mBadgeViewHotHot.show();
						} else {
							BaseActivity.mTabActivity.mBadgeViewHotHot.setText("");
							BaseActivity.mTabActivity.mBadgeViewHotHot.hide();
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			if (showSpinner) {
				showSpinner();
			}
			// Cleared after each load starts, so later loads show the spinner only if a caller
			// sets the flag to true again.
			showSpinner = false;
		}

		public LoadHotHotHandler(Context activityContext, String searchTxt) {
			searchKey = searchTxt;
			context = activityContext;
		}
	}
}
