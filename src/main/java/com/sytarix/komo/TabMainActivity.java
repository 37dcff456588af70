/*
 * Hosts the four main tabs and shows badge counts for new comments and new HotHot items. onCreate
 * registers the activity in BaseActivity.mTabActivity, records the device id, builds the tabs and
 * picks the starting tab from the login state, then schedules both counter loads. Each tab
 * indicator gets a BadgeView, and addTab keeps the HotHot and settings badges in fields. The two
 * background loaders update those badges on the UI thread. The tab-change listener colours the
 * titles and tracks the current and previous tab indices.
 */
package com.sytarix.komo;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sytarix.model.CommentModel;
import com.sytarix.model.HotHotModel;
import com.sytarix.model.SessionInfo;
import com.sytarix.service.HotHotService;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class TabMainActivity extends TabActivity {

	public TabHost mTabHost;
	/**
	 * Static; when not logged in, a value of 2 opens the HotHot tab at start, and any other value
	 * opens the store.
	 */
	public static int mReturnTabAfterLogin = -1;
	public int mCurrentTabIndex = -1;
	/**
	 * Both indices are -1 until the first tab change, which sets both to that tab; each later
	 * change to another tab moves the old current index into last.
	 */
	public int mLastTabIndex = -1;
	public BadgeView mBadgeViewHotHot = null;
	public BadgeView mBadgeViewComment = null;
	static public boolean mActivityStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_tab_main);
		mTabHost = getTabHost();
		BaseActivity.mTabActivity = this;
		mActivityStarted = true;
		MainActivity.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The selected tab's title gets the highlight colour and the others get the gray
				// colour; indicators without a title view are skipped.
				for (int i = 0; i < getTabWidget().getChildCount(); i++) {
					TextView txtTitle = (TextView) getTabWidget().getChildAt(i).findViewById(R.id.title);
					if (txtTitle != null) {
						if (i == mTabHost.getCurrentTab()) {
							txtTitle.setTextColor(getResources().getColor(R.color.color_tab_title));
							if(mLastTabIndex == -1)
							{
								mCurrentTabIndex = mLastTabIndex = i;
							}
							else if(mCurrentTabIndex != i)
							{
								mLastTabIndex = mCurrentTabIndex;
								mCurrentTabIndex = i;
							}
						} else
							txtTitle.setTextColor(getResources().getColor(R.color.color_tab_gray_text));
					}
				}

			}
		});

		setTabs();

		// Logged-in users start on the library tab unless the intent carries a "FromStore" extra,
		// which opens the store.
		if (SessionInfo.isLoggedIn(this)) {
			if (getIntent().hasExtra("FromStore"))
				mTabHost.setCurrentTab(0);
			else
				mTabHost.setCurrentTab(1);

		} else {
			if (SessionInfo.isLoggedIn(this)) {
				mTabHost.setCurrentTab(1); // Show Book library
			} else {
				if (mReturnTabAfterLogin == 2)
					mTabHost.setCurrentTab(2); // Show HotHot
				else
					mTabHost.setCurrentTab(0);// Show store
			}
		}

		loadCommentCounter(null);
		loadHotHotCounter();
	}

	/**
	 * Loads the comment count 200 ms after the call; run, which may be null, is posted only when
	 * there are new comments.
	 */
	public void loadCommentCounter(final Runnable run) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new LoadCommentHandler(run).execute();
			}
		}, 200);
	}

	/**
	 * Starts the HotHot count load 500 ms later, after the comment load has been scheduled.
	 */
	public void loadHotHotCounter() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new LoadHotHotHandler().execute();
			}
		}, 500);
	}

	private void setTabs() {
		addTab(getString(R.string.tab_buying_title), R.drawable.tab_book_library, BookStoreActivity.class, 0);
		addTab(getString(R.string.tab_mybook_title), R.drawable.tab_my_book, BookLibraryNewActivity.class, 1);
		addTab(getString(R.string.tab_hohot_title), R.drawable.tab_hot_hot, HotHotActivity.class, 2);
		addTab(getString(R.string.tab_setting_title), R.drawable.tab_setting, SettingActivity.class, 3);
	}

	private void addTab(String label, int drawableId, Class<?> c, int index) {
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = mTabHost.newTabSpec("tab" + label);
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		
		
		// The inflated indicator's tag sets the badge text size: "large" gives 16, anything else
		// 12.
		String tagValue = tabIndicator.getTag().toString();	
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		title.setVisibility(View.GONE);
		
		
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		
		int viewHeight = height / 4;
				
		// The badge is attached to the icon's parent and stays hidden until a loader finds a count
		// above zero.
		BadgeView badgeView = new BadgeView(this, (View) icon.getParent());
		badgeView.setTextSize(12);
		if (tagValue.equals("large")){
			badgeView.setTextSize(16);
		}
		badgeView.hide();
		// Badges are matched by drawable id, so the settings tab carries the comment count.
		if (drawableId == R.drawable.tab_hot_hot)
			mBadgeViewHotHot = badgeView;
		if (drawableId == R.drawable.tab_setting)
			mBadgeViewComment = badgeView;
		icon.setImageResource(drawableId);
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		mTabHost.addTab(spec);
	}

	/**
	 * Fetches the member's comments in the background and shows the number of new ones on the
	 * settings badge.
	 */
	private class LoadCommentHandler extends AsyncTask implements DialogInterface.OnCancelListener {

		private Runnable callbackRunable;

		public LoadCommentHandler(Runnable run) {
			callbackRunable = run;
		}

		@Override
		protected List<CommentModel> doInBackground(Object[] params) {
			CommentModel mdl = new CommentModel(SessionInfo.memberid);
			return mdl.getListComments();
		}

		/**
		 * The raw AsyncTask calls onPostExecute(Object); this casts the result to ArrayList and
		 * passes it to the typed overload.
		 */
		protected void onPostExecute(Object object) {
			onPostExecute((ArrayList) object);
		}

		protected void onPostExecute(ArrayList lstResult) {
			final int newNumber = CommentModel.GetCountNewComment(lstResult, false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A count of zero leaves the badge as it was, and the callback is then not
					// run.
					if (newNumber > 0) {
						mBadgeViewComment.setText(String.valueOf(newNumber));
						mBadgeViewComment.show();

						if (callbackRunable != null)
							new Handler().post(callbackRunable);
					}
				}
			});
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
		}
	}

	private class LoadHotHotHandler extends AsyncTask implements DialogInterface.OnCancelListener {

		@Override
		protected List<HotHotModel> doInBackground(Object[] params) {
			return new HotHotService().execute("");
		}

		protected void onPostExecute(Object object) {
			onPostExecute((ArrayList) object);
		}

		protected void onPostExecute(ArrayList lstResult) {
			final int newHothot = HotHotModel.GetNewHothotNumber(lstResult, false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The null check covers the case where the HotHot badge was never assigned.
					if (newHothot > 0 && mBadgeViewHotHot != null) {
						mBadgeViewHotHot.setText(String.valueOf(newHothot));
						mBadgeViewHotHot.show();
					}
				}
			});
		}

		@Override
		public void onCancel(DialogInterface dialogInterface) {
		}
	}
}
