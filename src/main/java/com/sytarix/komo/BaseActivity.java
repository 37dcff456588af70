/*
 * Base activity that screens share for device-dependent orientation, loading dialogs, confirm and
 * info dialogs, fragment transactions, keyboard and toast helpers, and the runtime permission
 * callback. onCreate must run before the other helpers: it locks phones to portrait, reports the
 * portrait state to AppManager, and builds the Handler and the loading dialog that later calls
 * use. Two separate dialogs exist: progressDlg, driven by showLoading and hideLoading, and a
 * lazily created spinner, driven by showSpinner and dismissSpinner. Static fields of
 * TabMainActivity, AndroidPermission and MainActivity carry state between this class and other
 * screens.
 */
package com.sytarix.komo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.book.AppManager;
import com.sytarix.util.AndroidPermission;

public class BaseActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Created on the first showSpinner call and then kept and reused, so it stays null until a
	 * spinner has been shown.
	 */
	private ProgressDialog spinner=null;
	/**
	 * Created in onCreate with the no-argument constructor, so it posts to the looper of the
	 * thread running onCreate, which is the main thread.
	 */
	Handler handler;
	/**
	 * Static, so it is shared by every activity; the cancel button of checkLogin reads it and
	 * needs it to be non-null by then.
	 */
	public static TabMainActivity mTabActivity = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only devices that isTabletDevice accepts may rotate; every other device is pinned to
		// portrait before the portrait state is read.
		if(!isTabletDevice())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// On a non-tablet isPortraitMode returns true regardless of the current rotation, so
		// AppManager sees portrait for every phone.
		AppManager.getInstance().setPortratiMode(isPortraitMode());
		handler=new Handler();
		// The dialog is built here, so the null checks in showLoading and hideLoading only matter
		// before onCreate has run.
		progressDlg = new ProgressDialog(this);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setMessage(this.getResources().getString(R.string.text_pleasewait));		
		progressDlg.setCancelable(false);
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public Handler getHandler(){
		return handler;
	}
	
	public Context getActivityContext(){
		return this;
	}
	
	/**
	 * Each activity has its own dialog, made in its onCreate and bound to it.
	 */
	private ProgressDialog progressDlg;	
	/**
	 * The message changes only when the dialog is not yet showing; a call while it is visible
	 * leaves the old text. Unlike the other overload, exceptions from show are not caught here.
	 */
	protected void showLoading(String strMessage){
		if (progressDlg != null && !progressDlg.isShowing() && !isFinishing()){
			progressDlg.setMessage(strMessage);
			progressDlg.show();
		}
	}
	public boolean isLoadingShowing(){
		if(progressDlg != null && progressDlg.isShowing()){
			return true;
		}
		return false;
	}
	public void showLoading(){
		try {
			// Skipped while finishing, because showing a dialog on a finishing activity can throw;
			// any other exception is swallowed.
			if (progressDlg != null && !isFinishing() && !progressDlg.isShowing())
				progressDlg.show();
		} catch (Exception e) {			
		}
	}
	
	public void hideLoading(){
		try {
			if (progressDlg != null && progressDlg.isShowing()){
				progressDlg.dismiss();
			}
		} catch (Exception e) {			
		}
	}
	
	@Override
	protected void onDestroy() {
		// hideLoading dismisses the dialog also while finishing, so no dialog outlives the activity.
		this.hideLoading();
		super.onDestroy();
	}
	
	protected void showAlert(String Message, DialogInterface.OnClickListener clickListener){
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setMessage(Message);
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", clickListener);
	    alertDialog.show();
	}

	protected void showAlert(String Title, String Message, DialogInterface.OnClickListener clickListener){
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle(Title);
	    alertDialog.setMessage(Message);
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", clickListener);
	    alertDialog.show();
	}
	
	public void showSpinner(){
		showSpinner(this.getResources().getString(R.string.text_pleasewait));
	}
	
	public void showSpinner(String mess)
	{
		// Nothing happens once the activity is finishing. ProgressDialog.show both creates and
		// displays the spinner, so on the first call the later show is a repeat; later calls reuse
		// the same dialog with the new text.
		if ( !isFinishing() ) 
		{
			try {
				if(spinner==null)
				{	
					spinner = ProgressDialog.show(this,"", mess, true);
					spinner.setCancelable(false);
				}
				spinner.setMessage(mess);
				spinner.show();
			}
			catch (Exception e) {
			}
		}
	}
	
	public void dismissSpinner(){
		// While finishing the spinner is left alone, and the field is not reset, so the next
		// showSpinner reuses this instance.
		if(spinner != null && !isFinishing()){
			spinner.dismiss();
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	public void toastmessage(String str_msg)
	{
		Toast.makeText(getApplicationContext(),str_msg , Toast.LENGTH_SHORT).show();
	}
	
	protected Activity getActivity(){return this;}
	protected boolean isTabletDevice() {

		// True for large and xlarge screen layouts. A large screen must also report one of the
		// listed densities to count as a tablet, so a large screen at DENSITY_XXHIGH returns
		// false.
		boolean device_large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

		if (device_large) {

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int density  = metrics.densityDpi;

			if (density == DisplayMetrics.DENSITY_DEFAULT 
					|| density == DisplayMetrics.DENSITY_HIGH 
					|| density == DisplayMetrics.DENSITY_MEDIUM 
					|| density == DisplayMetrics.DENSITY_TV 
					|| density == DisplayMetrics.DENSITY_XHIGH ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only tablets can rotate, so only they measure the display: for example 1280 by 800 pixels
	 * gives false, and a square display gives true because the width is not greater.
	 */
	protected boolean isPortraitMode(){
		if(isTabletDevice()){
			WindowManager wm = this.getWindowManager(); 
			Display disp = wm.getDefaultDisplay(); 
			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics); 
			if(metrics.widthPixels > metrics.heightPixels){
				return false;
			}
			return true;
		}
		else
			return true;
		
	}
	/**
	 * Not added to the back stack, so pressing back does not undo the add; any exception during
	 * the commit is swallowed.
	 */
	protected void addFragment(int container, Fragment fragment, String tag) {
		try {
			getFragmentManager().beginTransaction().add(container, fragment, tag).disallowAddToBackStack().commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a LinearLayout with the given id inside the container, sizes it to width and height,
	 * then adds the fragment into that layout. The tag is derived from the id, so id 7 gives
	 * "komo_fragment_7". Any exception, such as a missing container view, is swallowed, and steps
	 * already done are not undone.
	 */
	protected void addFragment(int container, Fragment fragment,int id, int width, int height, boolean clearCurrentElement) {
		try {
			if (clearCurrentElement) {
				((ViewGroup) findViewById(container)).removeAllViewsInLayout();
			}

			LinearLayout m_layout1 = new LinearLayout(this);
			m_layout1.setId(id);
			((ViewGroup) findViewById(container)).addView(m_layout1);
			m_layout1.getLayoutParams().width = width;
			m_layout1.getLayoutParams().height = height;
			m_layout1.requestLayout();

			FragmentTransaction transaction_frg = getFragmentManager().beginTransaction();
			transaction_frg.add(id, fragment, "komo_fragment_" + id);
			transaction_frg.commit();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The transaction is pushed on the back stack under backStateName, so pressing back restores
	 * the fragment that was replaced.
	 */
	protected void replaceFragment(int container, Fragment fragment, String tag, String backStateName) {
		try {			
			getFragmentManager().beginTransaction().replace(container, fragment, tag).addToBackStack(backStateName).commit();
		} catch (Exception e) {
		}
	}
	/**
	 * Asks the user to log in before tab index can be shown.
	 */
	public void checkLogin(int index){
		final int tabIndex = index;
		final Dialog alertDlg = new Dialog(this, R.style.TransparentDialog);
		final View viewCr = LayoutInflater.from(this).inflate(R.layout.layout_confirm_dialog, null);
		alertDlg.setContentView(viewCr);
		alertDlg.setCanceledOnTouchOutside(false);
		TextView tvTitle = (TextView) viewCr.findViewById(R.id.tvTitle);		
		
		Button btnYes = (Button) viewCr.findViewById(R.id.btnYes); 
		Button btnNo = (Button) viewCr.findViewById(R.id.btnNo); 
		btnYes.setText(getResources().getString(R.string.btn_login_dialog));
		btnNo.setText(getResources().getString(R.string.btn_cancel_login_dialog));
		tvTitle.setText(getResources().getString(R.string.msg_need_login));
		
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDlg.dismiss();					
				// The next step runs 10 ms after the dismissal on the handler's thread. Before
				// finishing, the requested tab is stored in the static mReturnTabAfterLogin so it
				// survives into the login flow.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {                    		
							@Override
							public void run() {																										
								TabMainActivity.mReturnTabAfterLogin = tabIndex;
								Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
								finish();
							}
						});
					}
				}, 10);					
				
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDlg.dismiss();	
				// Cancel switches the shared tab activity back to the tab in mLastTabIndex; this
				// throws if mTabActivity is still null.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {                    		
							@Override
							public void run() {																										
								mTabActivity.mTabHost.setCurrentTab(mTabActivity.mLastTabIndex);
							}
						});
					}
				}, 10);
			}
		});
		alertDlg.show();
	}
	 public void showMessage(String aMessage) {
		    Toast.makeText(this, aMessage, Toast.LENGTH_LONG).show();
		}
	 public void hideKeyboard( View aView ){
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow( aView.getWindowToken(), 0 );
		}
	 public void showKeyboard( View aView ){
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput( aView, 0 );
		}
	 /**
	  * Each button dismisses the dialog before running its handler, and either handler may be
	  * null. Touches outside do not close the dialog, but the back key still can, and then neither
	  * handler runs.
	  */
	 public void showAlertDlg(String message, final Runnable okHandler, final Runnable noHandler, String okButton, String noButton){
			final Dialog alertDlg = new Dialog(this, R.style.TransparentDialog);
			final View viewCr = LayoutInflater.from(this).inflate(R.layout.layout_confirm_dialog, null);
			alertDlg.setContentView(viewCr);
			alertDlg.setCanceledOnTouchOutside(false);
			TextView tvTitle = (TextView) viewCr.findViewById(R.id.tvTitle);		
			

			Button btnYes = (Button) viewCr.findViewById(R.id.btnYes); 
			Button btnNo = (Button) viewCr.findViewById(R.id.btnNo); 
			btnYes.setText(okButton);
			btnNo.setText(noButton);
			tvTitle.setText(message);
			
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDlg.dismiss();	
					if(noHandler!=null)				
						noHandler.run();
				}
			});
			btnYes.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					alertDlg.dismiss();
					if(okHandler!=null)
						okHandler.run();
					
				}
			});
			alertDlg.show();
		}
	 /**
	  * Single-button version of showAlertDlg built from the info layout; the dialog is dismissed
	  * before okHandler runs.
	  */
	 public void showInfoDlg(String message, final Runnable okHandler, String okButton){
			final Dialog alertDlg = new Dialog(this, R.style.TransparentDialog);
			final View viewCr = LayoutInflater.from(this).inflate(R.layout.layout_info_dialog, null);
			alertDlg.setContentView(viewCr);
			alertDlg.setCanceledOnTouchOutside(false);
			TextView tvTitle = (TextView) viewCr.findViewById(R.id.tvTitle);		
			

			Button btnYes = (Button) viewCr.findViewById(R.id.btnYes); 			
			btnYes.setText(okButton);
			tvTitle.setText(message);
					
			btnYes.setOnClickListener(new View.OnClickListener() {		

				@Override
				public void onClick(View v) {
					alertDlg.dismiss();	
					if(okHandler!=null)				
						okHandler.run();				
				}
			});
			alertDlg.show();
		}
	 
	 
	 @Override
	 public void onRequestPermissionsResult(int nRequestCode, String[] arPermissions, int[] arResult) {
		 switch (nRequestCode) {
			 // request code used when asking for several permissions at once
			 case AndroidPermission.REQUEST_CODE_RESULT: {
				 // Results are checked only when both arrays are the same length; for two empty
				 // arrays the loop does nothing and the pending runnable still runs.
				 if (arPermissions.length == arResult.length) {
					 for (int i = 0; i < arResult.length; i++) {
						 // The first denied entry stops the check: for results {GRANTED, DENIED},
						 // index 1 opens the alert and the method returns without running
						 // requestRunnable.
						 if (arResult[i] != PackageManager.PERMISSION_GRANTED) {
							 Context context = getActivityContext();
							 if (context == null) context = getBaseContext();
							 if (context == null) context = getApplicationContext();
							 if(context != null)
							 {
								AlertDialog.Builder alert = new AlertDialog.Builder(context);
								alert.setTitle(getResources().getString(R.string.alert_title_info));
								alert.setCancelable(false);
								alert.setMessage(R.string.app_grant_permission_error_message);
								alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                	@Override
				                    public void onClick(DialogInterface dialog, int which) {
				                		// Confirming finishes every activity listed in
				                		// MainActivity.activities and then ends the process with
				                		// System.exit(0).
				                		for(Activity activity : MainActivity.activities){
				                            activity.finish();
				                        }
				                        System.exit(0);
				                    }
				                });
								AlertDialog alertDialog = alert.create();
								alertDialog.show();
							 }
							 return;
						 }
					 }
				 }
				 break;
			 }			 
		 }
		 // Reached for other request codes, for mismatched array lengths, or when every permission
		 // was granted; the stored runnable then continues the action that asked for the
		 // permissions.
		 if(AndroidPermission.requestRunnable != null){
			 AndroidPermission.requestRunnable.run();
		 }
	 }
}
