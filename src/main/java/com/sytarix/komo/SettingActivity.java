/*
 * Runs the account settings screen. On each resume, a user who is not logged in goes to
 * checkLogin; otherwise an AsyncTask fetches account info and places SettingFragment in
 * settingContainer, but only once. The public show methods swap other fragments into that same
 * container, and three methods build dialogs that all share the popupWindow field. Server work
 * runs either in AsyncTask subclasses or in Invoker Tasks, whose results drive toasts, a balance
 * dialog and comment badges. Logout and deregistration empty the saved credential preferences;
 * logout then opens LoginActivity.
 */
package com.sytarix.komo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lantemex.SuperImageLoader;
import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.sytarix.book.BookMetadataManager;
import com.sytarix.fragment.ChallengeFragment;
import com.sytarix.fragment.CommentCreate;
import com.sytarix.fragment.CommentFragment;
import com.sytarix.fragment.DeviceListFragment;
import com.sytarix.fragment.SettingFragment;
import com.sytarix.fragment.TransactionHistoryFragment;
import com.sytarix.fragment.store.component.FAQFragment;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.AccountInfo;
import com.sytarix.model.AccountInfoResult;
import com.sytarix.model.CommentModel;
import com.sytarix.model.Coupon;
import com.sytarix.model.CouponResult;
import com.sytarix.model.DeRegister;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.List;

public class SettingActivity extends BaseActivity {

	
	/**
	 * Public so other code can attach a badge; LoadCommentHandler writes the new-comment count to
	 * it only when it is not null.
	 */
	public BadgeView badgeViewComment;
	/**
	 * Counts resumes that start an account load; the spinner shows only when it equals 1, so later
	 * resumes reload without a spinner.
	 */
	private int loadCounter = 0;
	/**
	 * Once true, later account loads leave the current fragment alone instead of adding a new
	 * SettingFragment on every resume.
	 */
	public boolean setting_screen_loaded = false;
	/**
	 * Holds the most recently built dialog. Listeners, ChangePassHandler and openCouponDialog read
	 * this field when they run, so they act on whichever dialog showDeveloperPopup, registerCoupon
	 * or changePass built last.
	 */
	private Dialog popupWindow;
	/**
	 * Kept as fields so the cancel listener and the success path of ChangePassHandler can clear
	 * what was typed.
	 */
	private EditText txtOldPass, txtNewPass, txtNewPassConfirm;
	/**
	 * Kept as a field so the button listeners and the Task in registerCouponCode can read or clear
	 * the code.
	 */
	private TextView txtCoupon;
	
	@Override	
	public void onResume() {
		super.onResume();
		
	
		// A user who is not logged in never starts the account load, so setting_screen_loaded
		// stays false until a later resume while logged in.
		if (!SessionInfo.isLoggedIn(this)) {
			checkLogin(3);
			
		} else {
			// Incremented before execute, so onPreExecute sees 1 on the first logged-in resume and
			// shows the spinner only then.
			loadCounter++;
			new loadUserSettingInfo(this).execute();
		}
	}
	
	public SettingActivity() {

	}

	@Override
	public void onBackPressed() {
		// Back always finishes the activity, whatever fragment is currently in settingContainer.
		finish();
	}

	
	
	// ----------Mastering for fragment-----------//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain settingContainer, which every show method below replaces into.
		setContentView(R.layout.activity_setting);
		
		
	}

	public void showSettingFragment() {
		// Each show method follows one pattern: new fragment, hand it this activity, then replace
		// settingContainer under a tag that is also passed as the second name.
		SettingFragment mainFragment = new SettingFragment();
		mainFragment.setParent(this);	
		replaceFragment(R.id.settingContainer, mainFragment, "settings", "settings");
				
	}
	
	public void showChallengeFragment() {
		ChallengeFragment fragment = new ChallengeFragment();
		fragment.setParent(this);
		replaceFragment(R.id.settingContainer, fragment, "challenge", "challenge");
	}
	
	public void showCreateComment() {
		CommentCreate settingFragment = new CommentCreate();
		settingFragment.setParent(this);
		replaceFragment(R.id.settingContainer, settingFragment, "sendcomment", "sendcomment");
	}
	
	public void showFAQ(){
		FAQFragment fragment = new FAQFragment();
		fragment.setContext(this);
		replaceFragment(R.id.settingContainer, fragment, "FAQFragment", "FAQFragment");
	}
	
	
	public void changePassword() {
		changePass();
	}
	
	public void rateApp() {
		Intent i = new Intent(Intent.ACTION_VIEW); 
        // The market URI is built from this app's own package name, so it opens this app's store
        // listing.
        i.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No app store on the device: nothing can open the rating page.
        }
	}
	
	public void deRegisterAccount() {
		// With no connection the user only gets a toast and no request is sent.
		if (!Common.checkInternetConnection(this)) {
			Toast.makeText(this, getResources().getString(R.string.toast_logout_without_internet), Toast.LENGTH_LONG).show();
		} else {
			Invoker.invoke(new Task<Void, APIResultObj>() {

				@Override
				public APIResultObj operate(Void... params) throws Exception {
					DeRegister deRegister = new DeRegister(SessionInfo.memberid, MainActivity.device_id);
					APIResultObj result = deRegister.doDeRegister();
					// Local data is cleared inside operate, and only when error_code is "0",
					// before updateUI sees the result.
					if ("0".equals(result.error_code)) {
						clearUserData();
					}
					return result;
				}

				@Override
				public String getDescription() {
					return getResources().getString(R.string.loggingout_mess);
				}

				@Override
				public void updateUI(APIResultObj result) {
					// The generic failure text is the default. It becomes the success text on "0",
					// or the server's message when that message is not empty.
					String error_message = getResources().getString(R.string.logout_failed);
					if ("0".equals(result.error_code)) {
						error_message = getResources().getString(R.string.logout_succ);
						// Success also runs doLogout, which clears the session and opens
						// LoginActivity.
						doLogout();
					} else {
						if (!result.error_message.equals("")) 
							error_message = result.error_message;
					}
					Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
				}

			}, this, new Void[] { null });
		}
	}
		

	//hien thi ra phan thong tin cua nha phat trien
	public void showDeveloperPopup() {
	
		
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View vDeveloper = layoutInflater.inflate(R.layout.fragment_setting_developer_info, null);  
		
		Button btnCpOK;
		btnCpOK = (Button) vDeveloper.findViewById(R.id.btnOK);
			
		// Overwrites the shared popupWindow, so the OK listener below dismisses this dialog only
		// while nothing else has replaced it.
		popupWindow = new Dialog(this, R.style.TransparentDialog);
		popupWindow.setContentView(vDeveloper);
				
		// Neither back nor an outside touch closes it; only OK does.
		popupWindow.setCancelable(false);
		popupWindow.setCanceledOnTouchOutside(false);
		
		
		
		btnCpOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					
					popupWindow.dismiss();
				}	
				
				

			}
		});
	
		popupWindow.show();
		// Focus goes to OK once the dialog is shown.
		btnCpOK.requestFocus();
		
	}
	
	
	public void registerCoupon() {
		
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View vCoupon = layoutInflater.inflate(R.layout.fragment_setting_input_coupon, null);  
		
		Button btnCpOK, btnCpCancel;
		btnCpOK = (Button) vCoupon.findViewById(R.id.btnCoupon_OK);
		btnCpCancel = (Button) vCoupon.findViewById(R.id.btnCoupon_Cancel);
		txtCoupon = (TextView) vCoupon.findViewById(R.id.txtCoupon);
			
		popupWindow = new Dialog(this, R.style.TransparentDialog);
		popupWindow.setContentView(vCoupon);
				
		// Back can close this dialog, but touching outside cannot.
		popupWindow.setCancelable(true);
		popupWindow.setCanceledOnTouchOutside(false);
		
		
		btnCpCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					
					popupWindow.dismiss();
				}	
				// Requests a hidden soft keyboard once the dialog is gone.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
				txtCoupon.setText("");
				

			}
		});
		
		btnCpOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty field does nothing and the dialog stays open. For example, "" is
				// ignored, while "ABC12" dismisses the dialog and is sent to registerCouponCode.
				if (!txtCoupon.getText().toString().matches("")) {
					if (popupWindow.isShowing()) {					
						popupWindow.dismiss();
					}	
					
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					
					// The code is read after dismissing; the field keeps its text, so a failed
					// attempt can reopen the dialog with it.
					registerCouponCode(txtCoupon.getText().toString());
				}
				
				
				
			}
		});
		
	
		// openCouponDialog shows popupWindow, which was just set to the coupon dialog above.
		openCouponDialog();
		
	}
	
	
	public void changePass() {
		
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View viewChangePass = layoutInflater.inflate(R.layout.popup_changepass, null);  
		
		Button btnChangePass, btnCancel;
		btnChangePass = (Button) viewChangePass.findViewById(R.id.btChangePass);
		btnCancel = (Button) viewChangePass.findViewById(R.id.btnCancel);
		txtOldPass = (EditText) viewChangePass.findViewById(R.id.txtOldPass);
		txtNewPass = (EditText) viewChangePass.findViewById(R.id.txtNewPass);
		txtNewPassConfirm = (EditText) viewChangePass.findViewById(R.id.txtNewPassConfirm);
		
			
		txtOldPass.setTypeface(Typeface.DEFAULT);
		txtNewPass.setTypeface(Typeface.DEFAULT);
		txtNewPassConfirm.setTypeface(Typeface.DEFAULT);
		
		popupWindow = new Dialog(this, R.style.TransparentDialog);
		popupWindow.setContentView(viewChangePass);
				
		// Neither back nor an outside touch closes it; only Cancel or a successful change does.
		popupWindow.setCancelable(false);
		popupWindow.setCanceledOnTouchOutside(false);
		
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					
					popupWindow.dismiss();
				}	
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
				txtOldPass.setText("");
				txtNewPass.setText("");
				txtNewPassConfirm.setText("");
				

			}
		});
		
		btnChangePass.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {				
				
				// The checks run in order and stop at the first failure, which focuses the field
				// and shows a message. For example, old "a", new "b", confirm "c" passes the two
				// empty checks and stops at the mismatch.
				if (txtOldPass.getText().toString().equals("")) {
					txtOldPass.requestFocus();
					showMessage("Bạn chưa nhập mật khẩu cũ");
					return;
				}
				
				if (txtNewPass.getText().toString().equals("")) {
					txtNewPass.requestFocus();
					showMessage("Bạn chưa nhập mật khẩu mới");
					return;
				}
				
				
				if (!txtNewPassConfirm.getText().toString().equals(txtNewPass.getText().toString())) {
					txtNewPassConfirm.requestFocus();
					showMessage("Mật khẩu lặp lại không đúng");
					return;
				}
				
				// Reached only when the confirmation matches, so the same-as-old check applies to
				// a confirmed new password.
				if (txtNewPass.getText().toString().equals(txtOldPass.getText().toString())) {
					txtNewPass.requestFocus();
					showMessage("Mật khẩu cũ và mật khẩu mới không thể giống nhau");
					return;
				}
				// The dialog stays open while the request runs; ChangePassHandler closes it only
				// on success.
				new ChangePassHandler(getActivity(),txtOldPass.getText().toString(),txtNewPass.getText().toString()).execute();
			}
		});		
		popupWindow.show();
		txtOldPass.requestFocus();	
		
	}
	
	public void showComment() {
		// The fragment is created only after the comments load, in
		// LoadCommentHandler.onPostExecute.
		new LoadCommentHandler(this).execute();
	}
	
	public void showLichSuGiaoDich() {
		TransactionHistoryFragment settingFragment = new TransactionHistoryFragment();
		settingFragment.setParent(this);
		replaceFragment(R.id.settingContainer, settingFragment, "lichsugiaodich", "lichsugiaodich");
	}
	
	public void showDeviceList() {
		DeviceListFragment fragment = new DeviceListFragment();
		fragment.setParent(this);
		replaceFragment(R.id.settingContainer, fragment, "list_device", "list_device");
	}
		
	public void doLogout() {
		// Clears the static member id and resets mReturnTabAfterLogin to -1 before the four
		// credential preferences are emptied.
		SessionInfo.memberid = "";
		
		TabMainActivity.mReturnTabAfterLogin = -1;
		
		Common.savePreferences(this, "encrypted_username", "");
		Common.savePreferences(this, "encrypted_password", "");
		Common.savePreferences(this, "member_id", "");
		Common.savePreferences(this, "private_key", "");
		
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Finishing removes this screen, so back from LoginActivity does not return here.
		finish();
	}
	
	private void clearUserData() {
		// Any exception is printed and swallowed, so deregistration still reports success to
		// updateUI.
		try {
			BookMetadataManager.getInstance(this).closeDatabase();
			Common.savePreferences(this, "member_id", "");
			Common.savePreferences(this, "private_key", "");
			Common.savePreferences(this, "encrypted_username", "");
			Common.savePreferences(this, "encrypted_password", "");
			
			// File deletion runs on its own thread, so this method returns before the folders are
			// gone.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Common.doDeleteData(Common.getRootPath());
					Common.doDeleteData(Common.getBookDataPath());
				}
			}).start();
			
			new SuperImageLoader(this).resetCache();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	 //Load comment
    private class LoadCommentHandler extends AsyncTask implements DialogInterface.OnCancelListener 
	 {	 
		private Context context;
	 
		 @Override
		protected List<CommentModel> doInBackground(Object[] params) 
		 {
			 // Stays null when restriveAccountInfo returns null; onPostExecute treats null the
			 // same as a connection error.
			 List<CommentModel> listComments= null;
			 
			 if (SessionInfo.restriveAccountInfo() != null) {
				 CommentModel mdl = new CommentModel(SessionInfo.memberid);
				listComments = mdl.getListComments();
			 }
					
			 return listComments;
		}
		 @Override 
			public void onCancel(DialogInterface dialoginterface) {
				dismissSpinner();	
				
			}
			@Override 
			protected void onCancelled() {
				super.onCancelled();
				dismissSpinner();
				
			}
		 
		@Override
		protected void onPostExecute(Object obj) {
			// With a raw AsyncTask the framework calls this Object overload; it casts and
			// delegates to the typed overload below.
			onPostExecute((List<CommentModel>) obj);
		}
		 
		protected void onPostExecute(List<CommentModel> result) {
			dismissSpinner();
			if (result != null) {
				CommentFragment fm = new CommentFragment();
				fm.setParent(SettingActivity.this);
				// The comments are handed to the fragment's adapter before the fragment is placed
				// in settingContainer.
				fm.mAdapter.setLstComment(result);
				
				replaceFragment(R.id.settingContainer, fm, "user_c0mment", "user_c0mment");
				
				// The tab's badge and this activity's badge each update only when not null. A
				// count of 3 shows "3"; a count of 0 clears and hides them.
				int newNumber = CommentModel.GetCountNewComment(result,true);
				
				if (newNumber>0) {
					
					if (mTabActivity.mBadgeViewComment!=null){
						mTabActivity.mBadgeViewComment.setText(String.valueOf(newNumber));
						mTabActivity.mBadgeViewComment.show();
					}
					
					if (badgeViewComment!=null){
						badgeViewComment.setText(String.valueOf(newNumber));
						badgeViewComment.show();
					}
				}else{
					
					if (mTabActivity.mBadgeViewComment!=null){
						mTabActivity.mBadgeViewComment.setText("");
						mTabActivity.mBadgeViewComment.hide();
					}
					
					if (badgeViewComment!=null){
						badgeViewComment.setText("");
						badgeViewComment.hide();
					}
				}				
				
			} else {
				
				showMessage(getResources().getString(R.string.connect_error));

			}
		 }

		 public LoadCommentHandler(Context context) 
		 {
			 this.context = context;
			
		 }

		 @Override
		 protected void onPreExecute() 
		 {
			 showSpinner();
		 }
	 }
	 
	/**
	 * Fetches account info off the UI thread and, on the first success, shows SettingFragment.
	 */
	private class loadUserSettingInfo extends AsyncTask implements DialogInterface.OnCancelListener 
	{	 
		
		private Context context;
		private AccountInfoResult resInfo = null;
		 public loadUserSettingInfo(Context context) 
			 {
				 this.context = context;			
			 
			 }
		
		@Override
		protected AccountInfo doInBackground(Object[] params) {
			AccountInfo userInfo = new AccountInfo();
			// The status is kept in resInfo, and userInfo becomes null unless the status is
			// ACCOUNT_STATUS_OK.
			resInfo = userInfo.getInfo();
			if (resInfo != AccountInfoResult.ACCOUNT_STATUS_OK) {
				userInfo = null;
			}
			return userInfo;
		}

		
		@Override 
		public void onCancel(DialogInterface dialoginterface) {
			dismissSpinner();	
			
		}
		@Override 
		protected void onCancelled() {
			super.onCancelled();
			dismissSpinner();
			
		}
		 
		@Override
		protected void onPostExecute(Object obj) {
			onPostExecute((AccountInfo) obj);
		}
		 
		protected void onPostExecute(AccountInfo result) {
			dismissSpinner();
			// The decision uses the static SessionInfo.accountInfo, not the result parameter.
			if (SessionInfo.accountInfo != null) {
				
				if (!(setting_screen_loaded)) { 
					showSettingFragment();
					setting_screen_loaded = true; // bo cho nay dam bao moi lan onResume ham nay chi load 1 lan
				}
			}
			else {
				showMessage(getResources().getString(R.string.msg_get_userinfo_error));
			}
		}

		
	
		 
		 @Override
		 protected void onPreExecute() 
		 {
			 if (loadCounter == 1) {
				 showSpinner();
			 }
		 }
	 }
	
	
	
	//change pass word
		private class ChangePassHandler extends AsyncTask implements DialogInterface.OnCancelListener{

			/**
			 * Both passwords are copied in at construction, so later edits to the fields do not
			 * change this request.
			 */
			private String old_pass, new_pass;
			private Context context;
			private String resultMsg;

			public ChangePassHandler(Context context, String oldPass, String newPass) {
				this.context = context;
				this.old_pass = oldPass;
				this.new_pass = newPass;
			}

			@Override
			protected Object doInBackground(Object[] arg) {
				AccountInfo acc = new AccountInfo();
				// The result is also stored in resultMsg, which onPostExecute reads instead of its
				// own parameter.
				resultMsg = acc.changePass(SessionInfo.memberid, old_pass, new_pass);	
				return resultMsg;

			}

			@Override
			protected void onPostExecute(Object result) {
				dismissSpinner();

				boolean succ = false;
				// The result string sets the outcome. "-1" means the old password is wrong. An
				// empty string means some other failure. Any other value is stored as the new
				// encrypted_password and as the session's encoded password.
				if (resultMsg.length() > 0 && !resultMsg.equals("-1")) { 
					succ = true;
					Common.savePreferences(context, "encrypted_password", resultMsg);				
					SessionInfo.encodedPassword = resultMsg;
				}

				// On success the dialog closes, the keyboard is hidden and all three fields are
				// cleared. On failure the dialog stays open with its entries.
				if (succ) {
					Toast.makeText(context, "Đổi mật khẩu thành công.", Toast.LENGTH_SHORT).show();
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}	
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					
					txtOldPass.setText("");
					txtNewPass.setText("");
					txtNewPassConfirm.setText("");
				} 
				else {
					// "-1" gets a specific wrong-password message; an empty result gets the
					// change_pass_error string.
					if (resultMsg.equals("-1"))
						showMessage("Mật khẩu cũ không đúng.");
					else                   
					   showMessage(getResources().getString(R.string.change_pass_error));
				}
			}

			@Override
			protected void onPreExecute() {
				showSpinner();
			}

			@Override
			public void onCancel(DialogInterface dialoginterface) {
				dismissSpinner();

			}
			@Override 
			protected void onCancelled() {
				super.onCancelled();
				dismissSpinner();
			}


	}
	
	//coupon
		private void openCouponDialog() {
			// Shows whatever popupWindow holds. It is called from registerCoupon, and from a
			// failed coupon attempt to reopen the dialog.
			popupWindow.show();
			//tu dong focus vao coupon
			txtCoupon.requestFocus();
		}	
		
		private void registerCouponCode(final String couponCode) {
			
			
			Invoker.invoke(new Task<Void, CouponResult>() {
				@Override
				public CouponResult operate(Void... params) throws Exception {
					// The account status is checked first, and the coupon is sent only when it is
					// ACCOUNT_STATUS_OK. Otherwise result stays null and a message is posted with
					// runOnUiThread.
					final AccountInfoResult userCheck = AccountInfo.isUserStatusOK();
					CouponResult result = null;
					if (userCheck == AccountInfoResult.ACCOUNT_STATUS_OK) {
						result = new CouponResult();
						Coupon cp = new Coupon(couponCode, SessionInfo.memberid);
						result = cp.apply_coupon();
					} 
					else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								txtCoupon.setText("");
								
								String message = getResources().getString(R.string.msg_account_not_validated);
								// An offline status shows connect_error; every other failed status
								// shows msg_account_not_validated.
								if (userCheck == AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE)
									message = getResources().getString(R.string.connect_error);
								showMessage(message);
							}
						});
					}

					return result;
				}
				
				@Override
				public String getDescription() {
					return getResources().getString(R.string.text_pleasewait);
				}




				@Override
				public void updateUI(CouponResult result) {
					// A null result means the account check failed and its message was already
					// shown, so nothing more happens.
					if (result != null) {
						// On "0" a balance dialog shows the amount just added and the new total,
						// and the field is cleared. Any other code toasts the server's message and
						// reopens the coupon dialog with the same code for a retry.
						if (result.error_code.equals("0")) {
							final Dialog alertDlg = new Dialog(SettingActivity.this,R.style.TransparentDialog);						
							View dialogView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.layout_account_balance_dialog, null);
							alertDlg.setContentView(dialogView);						
							alertDlg.setCanceledOnTouchOutside(true);
							
							TextView txtTransBalance = (TextView)dialogView.findViewById(R.id.txtTransBalance);
							TextView txtTotalBalance = (TextView)dialogView.findViewById(R.id.txtTotalBalance);
							
							txtTransBalance.setText("Bạn vừa nạp " + result.getTrans_balance() + " xu vào tài khoản.");
							txtTotalBalance.setText("Số dư hiện tại: " + result.getTotal_balance() + " xu.");
							
							alertDlg.show();
														
							txtCoupon.setText("");
						} else {
							Toast.makeText(SettingActivity.this, result.error_message, Toast.LENGTH_LONG).show();
							openCouponDialog();
						}
					}
				}
			}, this, new Void[] { null });
		}
}
