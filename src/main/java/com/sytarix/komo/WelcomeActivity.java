/*
 * Runs the first-launch intro: a three-slide pager with a dot image and a skip/start button, shown
 * only while the first-launch preference is empty. Leaving the intro goes through
 * startApplication, whether by the button or on any later launch. startApplication marks the intro
 * as seen and then routes by the stored member id: with no id it clears local data and opens the
 * main tabs, otherwise it checks the account on a worker thread. After that check, loadBookStore
 * opens either the main tabs or the login screen, and it starts SessionInfo.loadOwnerBook on a
 * background thread whatever the outcome.
 */
package com.sytarix.komo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.sytarix.model.AccountInfo;
import com.sytarix.model.AccountInfoResult;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;

public class WelcomeActivity extends BaseActivity  {
	
	private ViewPager viewPager;
	private MyViewPagerAdapter myViewPagerAdapter;
	/**
	 * Slide layout ids; their count sets the adapter's page count and which page switches the
	 * button to the start label.
	 */
	private int[] layouts;
	private Button btnNext;
	private ImageView imageViewDots;
	public static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startApplication saves a value before leaving, so any non-empty value means the intro
		// was finished; the intro is then skipped and initView never runs.
		String firstLaunch = Common.readPreferences(this, IS_FIRST_TIME_LAUNCH, "");
		if(!firstLaunch.equals("")){
			startApplication();
			return;
		} 
		initView();
		KOMOApplication.sendViewTrack(WelcomeActivity.class.getName(), getApplication());
	}
	
	@Override  
    public void onResume() {  
      super.onResume();  
      // When KOMOApplication.localConfigurationChanged returns true for this activity's class
      // name, the content view and pager are rebuilt from scratch.
      if(KOMOApplication.localConfigurationChanged(getLocalClassName())) {
    	  initView();  
      }  
    }  
	
	public void initView(){
		// On Lollipop and later the layout extends under the status bar, which
		// changeStatusBarColor then makes transparent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
		}
		setContentView(R.layout.activity_welcome);
		
		viewPager = (ViewPager)findViewById(R.id.view_pager);
		btnNext = (Button)findViewById(R.id.btn_next);
		// The skip label is the starting state; onPageSelected swaps it on the last slide.
		btnNext.setText(R.string.welcome_button_skip_slide);
		imageViewDots = (ImageView) findViewById(R.id.imageViewDots);
		
		layouts = new int[]{R.layout.activity_welcome_1,
				R.layout.activity_welcome_2,
				R.layout.activity_welcome_3};
		// Page 0 shows first and no page change event fires for it, so its dot image is set here.
		addBottomDots(0);
		changeStatusBarColor();
		
		
		myViewPagerAdapter = new MyViewPagerAdapter();
		viewPager.setAdapter(myViewPagerAdapter);
		viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
		
		// The button leaves the intro from any page, whether it reads skip or start.
		btnNext.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				startApplication();	
			}	
		});
	}
	
	private int getItem(int n){
		return viewPager.getCurrentItem() + n;
	}
	
	private void changeStatusBarColor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}

	ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageSelected(int position) {
			addBottomDots(position);
			// With three layouts the last index is 2, so only the third slide shows the start
			// label; moving back resets it to skip.
			if (position == layouts.length - 1) {
				btnNext.setText(R.string.welcome_button_start_reader);
			} else {
				btnNext.setText(R.string.welcome_button_skip_slide);
			}
		}
		
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	//show the dot image for the current page
	private void addBottomDots(int currPage){
		// Only pages 0 to 2 have a dot drawable; any other index leaves the previous image in
		// place, so an added layout needs a matching branch.
		if (currPage == 0) {
			imageViewDots.setImageDrawable(getResources().getDrawable(R.drawable.dot_1));
		} else if (currPage == 1) {
			imageViewDots.setImageDrawable(getResources().getDrawable(R.drawable.dot_2));
		} else if (currPage == 2) {
			imageViewDots.setImageDrawable(getResources().getDrawable(R.drawable.dot_3));
		}
	}
	

	public void startApplication() {
		// The marker is saved first, so the next launch skips the intro even if the account check
		// below never finishes.
		Common.savePreferences(WelcomeActivity.this, IS_FIRST_TIME_LAUNCH, "OK");
		String member_id = Common.readPreferences(this, "member_id", "");
		Intent i;
		// An empty member id means no stored login: local data under the root path is removed and
		// the main tabs open directly, with no network call.
		if (member_id.length() < 1) {
			//no account is logged in
			Common.doDeleteData(Common.getRootPath());
			i = new Intent(WelcomeActivity.this, TabMainActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in,
					R.anim.fade_out);
			finish();
		} else {
			SessionInfo.readerMemberOffline(this);
			// login the current logged account
			Thread thread = new Thread(new Runnable() {
				AccountInfoResult userCheck;
				public void run() {
					// The account check does network work, so it runs off the UI thread; its
					// result is handed back to the UI thread before any screen change.
					userCheck = AccountInfo.isUserStatusOK();
					runOnUiThread(new Runnable() {
						public void run() {
							// A missing connection overrides whatever the check returned, so the
							// user reaches the main tabs offline instead of the login screen.
							if(Common.checkInternetConnection(WelcomeActivity.this)){
								loadBookStore(userCheck);
							} else {
								loadBookStore(AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE);
							}
						}
					});			
				}
			});
			thread.start();
		}
	}
	
	private void loadBookStore(AccountInfoResult userCheckResult){
		Intent i;
		// OK and offline results both open the main tabs with the saved private key; every other
		// result shows a message, deletes local data and opens the login screen.
		if (userCheckResult == AccountInfoResult.ACCOUNT_STATUS_OK) {
			SessionInfo.privatekey = Common.readPreferences(
					WelcomeActivity.this, "private_key", "");
			i = new Intent(WelcomeActivity.this,
					TabMainActivity.class);
		} else if(userCheckResult == AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE){
			SessionInfo.privatekey = Common.readPreferences(
					WelcomeActivity.this, "private_key", "");
			i = new Intent(WelcomeActivity.this,
					TabMainActivity.class);
		} else {
			//if is not OK, then show error
			ShowErrorMessageOnValidateAccount(userCheckResult);
			Common.doDeleteData(Common.getRootPath());
			i = new Intent(WelcomeActivity.this, LoginActivity.class);
		}
		final Intent launchIntent = i;
		// Callers already run on the UI thread, where runOnUiThread executes this block at once:
		// launch, fade transition, then finish.
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(launchIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();		
			}
		});
		
		// Starts for every outcome, including a failed check that leads to the login screen.
		new Thread(new Runnable() {
			public void run() {
				SessionInfo.loadOwnerBook(getApplicationContext(), true);
			}
		}).start();
	}
	
	/**
	 * Maps a failed result to a long toast; ACCOUNT_STATUS_OK gets none, and the offline text is
	 * never reached from loadBookStore, which handles offline before its else branch.
	 */
	private void ShowErrorMessageOnValidateAccount(AccountInfoResult userCheck){
		// if is not OK, then show error
		if (userCheck == AccountInfoResult.ACCOUNT_STATUS_DEVICE_DEACTIVATED) {
			Toast.makeText(getApplicationContext(),
					R.string.text_account_device_locked,
					Toast.LENGTH_LONG).show();
		} else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_DEVICE_NOT_EXISTS) {
			Toast.makeText(getApplicationContext(),
					R.string.text_account_device_not_found,
					Toast.LENGTH_LONG).show();
		} else if (userCheck == AccountInfoResult.ACCOUNT_LOCKED) {
			Toast.makeText(getApplicationContext(),
					R.string.text_account_is_locked,
					Toast.LENGTH_LONG).show();
		}else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_PASSWORD_WRONG) {
            Toast.makeText(getApplicationContext(),
                    R.string.password_wrong,
                    Toast.LENGTH_LONG).show();
        } else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_USERNAME_WRONG) {
            Toast.makeText(getApplicationContext(),
                    R.string.username_wrong,
                    Toast.LENGTH_LONG).show();
        }else if (userCheck == AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE){
            Toast.makeText(getApplicationContext(),
                    R.string.connect_error,
                    Toast.LENGTH_LONG).show();
        }
		return;
	}
	
	/**
	 * Inflates each slide from layouts on demand; the inflated View is itself the page key, which
	 * is why isViewFromObject compares identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter{
		private LayoutInflater layoutInflater;
		
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);
            return view;
        }

        public int getCount() {
            return layouts.length;
        }

        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        
        /**
         * Removes the page view the pager drops, matching the addView in instantiateItem.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
		
	}	
}
