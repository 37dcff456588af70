/*
 * Rents the given book for a number of days the user picks. startRent first makes sure the user is
 * logged in and has a positive balance, then shows a day picker whose option tags carry the day
 * count. A picked option closes the picker after 100 ms and asks for confirmation through the
 * BookStoreActivity context. Confirming runs executeRent, which sends the request on a background
 * thread and returns to the UI thread. Success refreshes the account, shows a message with the
 * book name and reloads the owned-book list; error -3 goes to recharge; other errors show a toast
 * and run the fail callback.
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
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BaseAppCompatActivity;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.store.BookDetailModel;
import com.sytarix.model.store.RentEbookModel;
import com.sytarix.util.UIUtil;

import java.util.List;

public class RentBookPopup {
	private Dialog dlgPackage;
	private Context mContext;
	private BaseFragment parentFragment;
	/**
	 * The OK callback runs only when the user dismisses the success message.
	 */
	private Runnable okHander;
	/**
	 * Run when the user is logged out, on the close button, after errors other than -3 that were
	 * routed to recharge, and passed to showAlertDlg as its second runnable.
	 */
	private Runnable failHandler;
	private Runnable rechargeHandler;
	private BookDetailModel bookModel;

    public RentBookPopup(Context context, BaseFragment fragment, BookDetailModel ebookDetail){
		mContext = context;
		this.parentFragment = fragment;
		this.bookModel = ebookDetail;
	}

	public void startRent(Runnable _okHandler, Runnable _failHanlder, Runnable _rechargeHandler){
		okHander = _okHandler;
		rechargeHandler = _rechargeHandler;
		failHandler = _failHanlder;

		// The fail callback runs before the login prompt, so the caller is notified even if the
		// activity type matches neither check.
		if(!SessionInfo.isLoggedIn(mContext)){
			if(failHandler != null)
				failHandler.run();

			if(mContext instanceof BaseAppCompatActivity)
				((BaseAppCompatActivity)mContext).checkLogin();
			else
			if(mContext instanceof BaseActivity)
				((BaseActivity)mContext).checkLogin(0);
		}
		else
		{
			// The balance must be strictly positive to show the picker; zero or less goes to
			// recharge, or does nothing at all when no recharge callback was given.
			if(SessionInfo.accountInfo.getBalanceNumber() > 0) {
				rentConfirm();
			} else if(rechargeHandler != null){
				rechargeHandler.run();
			}
		}
	}

	private void rentConfirm(){
		dlgPackage = new Dialog(mContext, R.style.TransparentDialog);
		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.book_store_rent_package, null);
		Button btnClose = (Button)dialogView.findViewById(R.id.btnClose);
		dlgPackage.setContentView(dialogView);

		dlgPackage.setCanceledOnTouchOutside(false);
		dlgPackage.setCancelable(false);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgPackage.dismiss();
				if(failHandler != null)
					failHandler.run();
			}
		});

		// Listeners attach to whichever of Package0 to Package15 exist; the null check lets a
		// layout define any subset of options.
		for(int i=0; i<16; i++) {
			View btnLayout = dialogView.findViewWithTag("Package" + i);
			if(btnLayout != null)
				btnLayout.setOnClickListener(chooseDayClick);
		}
		dlgPackage.show();
	}


	View.OnClickListener chooseDayClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			List<View> textViews = UIUtil.findViewWithTagRecursively((ViewGroup)v, "Text");
			String tag = v.getTag().toString();
			if(tag!=null){
				// The suffix is passed on as the rental day value, e.g. "Package7" gives "7" to
				// RentEbookModel.
				final String index = tag.replace("Package", "");
				v.setBackgroundColor(mContext.getResources().getColor(R.color.color_tab_title));
				for(int i=0; i<textViews.size(); i++)
					((TextView) textViews.get(i)).setTextColor(mContext.getResources().getColor(R.color.white));


				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(dlgPackage != null){
									dlgPackage.dismiss();
								}

								((BookStoreActivity)mContext).showAlertDlg(String.format(mContext.getString(R.string.book_store_detail_rent_confirm_message), bookModel.name), new Runnable() {
									                                           @Override
									                                           public void run() {
										                                           executeRent(index);
									                                           }
								                                           },
										failHandler,
										mContext.getResources().getString(R.string.lblOkButton),
										mContext.getResources().getString(R.string.lblCancelButton), false);
							}
						});
					}
				}, 100);
			}
		}
	};

	/**
	 * day is the raw tag suffix. Unlike registration, no spinner is shown while the request runs.
	 */
	private void executeRent(final String day){
		new Thread(new Runnable() {
			@Override
			public void run() {
				final RentEbookModel model = new RentEbookModel(bookModel.id, day);
				final APIResultObj result = model.rentBook();
				// The account is reloaded on the worker only after a successful rental, before the
				// UI is updated.
				if(result.error_code.equals("0")){
					SessionInfo.restriveAccountInfo();
				}

				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(result.error_code.equals("0")){
							final Dialog alertDlg = new Dialog(mContext, R.style.TransparentDialog);
							View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_info_dialog, null);
							alertDlg.setContentView(dialogView);
							alertDlg.setCanceledOnTouchOutside(false);
							alertDlg.setCancelable(false);

							TextView tvTitle = (TextView)dialogView.findViewById(R.id.tvTitle);
							Button btnYes = (Button)dialogView.findViewById(R.id.btnYes);

							btnYes.setText(mContext.getResources().getString(R.string.lblOkButton));
							tvTitle.setText(String.format(mContext.getString(R.string.book_store_rent_book_success_message), bookModel.name));

							btnYes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDlg.dismiss();

									if(okHander != null){
										okHander.run();
									}
								}
							});

							alertDlg.show();
							// The owned-book list reloads on its own thread, so the success dialog
							// appears without waiting for it.
							new Thread(new Runnable() {
								@Override
								public void run() {
									SessionInfo.loadOwnerBook(mContext, true);
								}
							}).start();
						} else {
							// For -3 with a recharge callback, only the recharge callback runs;
							// the fail callback is skipped on this path.
							if(result.error_code.equals("-3") && rechargeHandler != null){
								if(rechargeHandler!=null){
									rechargeHandler.run();
								}
							} else {
								Toast.makeText(mContext, result.error_message, Toast.LENGTH_LONG).show();

								if(failHandler != null)
									failHandler.run();
							}
						}
					}
				});
			}
		}).start();
	}
}
