/*
 * Shows a non-cancelable dialog offering three subscription packages and registers the one the
 * user taps. startRegister stores the two callbacks and builds the dialog, so it must run before
 * any package click. A click highlights the option, closes the dialog after 100 ms and calls
 * regSubscriber with the tag's numeric suffix. If the user is logged in, the request runs on a
 * background thread and the result returns to the UI thread. Success shows the new subscription
 * expiry, error -3 can hand off to recharge, and other errors appear as a toast; the context must
 * be an Activity for these UI-thread hops.
 */
package com.sytarix.fragment.store.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BaseAppCompatActivity;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.store.RegSubscriberModel;
import com.sytarix.util.UIUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RegSubscriberPopup {
	/**
	 * A new dialog is created on each startRegister; both the close button and a package click
	 * dismiss it.
	 */
	private Dialog dlgPackage;
	private Context mContext;
	private BaseFragment parentFragment;
	/**
	 * Kept as fields because they are run later from the asynchronous result; each startRegister
	 * call replaces them.
	 */
	private Runnable successHandler;
	private Runnable rechargeHandler;

	public RegSubscriberPopup(Context context, BaseFragment fragment){
		mContext = context;
		this.parentFragment = fragment;
	}

	/**
	 * Thực hiện đăng ký gói cước
	 * @param _successHandler Thực hiện đăng ký gói cước thành công
	 * @param _rechargeHandler Chuyển tới nạp tiền (khi đăng ký trả mã lỗi -3)
	 */
	public void startRegister(Runnable _successHandler, Runnable _rechargeHandler){
		successHandler = _successHandler;
		rechargeHandler = _rechargeHandler;

		dlgPackage = new Dialog(mContext, R.style.TransparentDialog);
		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.book_store_reg_subscriber_package, null);
		Button btnClose = (Button)dialogView.findViewById(R.id.btnClose);
		dlgPackage.setContentView(dialogView);

		// With both flags off, the dialog closes only through the close button or a package
		// choice.
		dlgPackage.setCanceledOnTouchOutside(false);
		dlgPackage.setCancelable(false);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgPackage.dismiss();
			}
		});

		// The layout must contain views tagged Package0 to Package2; findViewWithTag returns null
		// for a missing tag, and setting the listener would then throw.
		for(int i=0; i<3; i++) {
			View btnLayout = dialogView.findViewWithTag("Package" + i);
			btnLayout.setOnClickListener(packageClick);
		}
		dlgPackage.show();
	}


	/**
	 * Sự kiện click chọn gói cước
	 */
	View.OnClickListener packageClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Gathers every descendant tagged "Text" so the chosen option can be recolored white;
			// the cast requires the clicked option to be a ViewGroup.
			List<View> textViews = UIUtil.findViewWithTagRecursively((ViewGroup)v, "Text");
			final ImageView icon = (ImageView)v.findViewWithTag("Icon");
			String tag = v.getTag().toString();
			if(tag!=null){
				// The suffix becomes the package id, e.g. "Package2" gives "2". Only ids 1 and 2
				// swap the icon; id 0 keeps its icon.
				final String index = tag.replace("Package", "");

				if(index.equals("1"))
					icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tag_bestseller_active));
				else
					if(index.equals("2"))
						icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tag_tietkiem_active));

				v.setBackgroundColor(mContext.getResources().getColor(R.color.color_tab_title));
				for(int i=0; i<textViews.size(); i++)
					((TextView) textViews.get(i)).setTextColor(mContext.getResources().getColor(R.color.white));


				// Handler() binds to the looper of the click's thread, the UI thread, so after the
				// 100 ms delay the highlighted state has been drawn before the dialog closes.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(dlgPackage != null){
									dlgPackage.dismiss();
								}

								regSubscriber(index);
							}
						});
					}
				}, 100);
			}
		}
	};

	/**
	 * Thực hiện đăng ký gói cước
	 * @param packageId Mã gói cước
	 */
	private void regSubscriber( String packageId) {
		// When logged out, no request is made; the login check is delegated to the hosting
		// activity, and any other context type gets no response.
		if(!SessionInfo.isLoggedIn(mContext)){
			if(mContext instanceof BaseAppCompatActivity)
				((BaseAppCompatActivity)mContext).checkLogin();
			else
			if(mContext instanceof BaseActivity)
				((BaseActivity)mContext).checkLogin(3);
		} else {
			// The spinner is shown before the worker starts and is dismissed on the UI thread
			// whatever the result.
			this.parentFragment.showSpinner();
			new Thread(new Runnable() {
				@Override
				public void run() {
					final RegSubscriberModel model = new RegSubscriberModel(String.valueOf(packageId));
					// The blocking request runs off the UI thread; on success the account is
					// reloaded on the same worker, so the expiry date read in the dialog is the
					// refreshed value.
					final APIResultObj result = model.regSubscriber();
					if(result.error_code.equals("0")){
						SessionInfo.restriveAccountInfo();
					}

					((Activity)mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							parentFragment.dismissSpinner();
							if(result.error_code.equals("0")){
								final Dialog alertDlg = new Dialog(mContext, R.style.TransparentDialog);
								View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_info_dialog, null);
								alertDlg.setContentView(dialogView);
								alertDlg.setCanceledOnTouchOutside(false);
								alertDlg.setCancelable(false);

								TextView tvTitle = (TextView)dialogView.findViewById(R.id.tvTitle);
								Button btnYes = (Button)dialogView.findViewById(R.id.btnYes);
								// Formats the expiry as day/month/year, and Locale.US keeps the
								// digits Western regardless of the device locale.
								DateFormat sdf =  new SimpleDateFormat("dd/MM/yyyy", Locale.US);
								btnYes.setText(mContext.getResources().getString(R.string.lblOkButton));
								tvTitle.setText(String.format("%s %s", mContext.getString(R.string.book_store_reg_subscriber_success_message), sdf.format(SessionInfo.accountInfo.getSubscriberExpiry())));

								btnYes.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										alertDlg.dismiss();

										if(successHandler != null){
											successHandler.run();
										}
									}
								});

								alertDlg.show();
							} else {
								// Error -3 runs the recharge callback and shows no toast; if no
								// recharge callback was given, -3 falls through to the toast like
								// any other error.
								if(result.error_code.equals("-3") && rechargeHandler != null){
									if(rechargeHandler!=null){
										rechargeHandler.run();
									}
								} else
									Toast.makeText(mContext, result.error_message, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}).start();
		}
	}
}
