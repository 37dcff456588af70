/*
 * Buys a paid e-book for the logged-in user: it checks login, compares balance with price, asks
 * for confirmation, then calls the purchase API on a worker thread. The result is handled on the
 * UI thread and routed to one of three caller callbacks: ok, fail or recharge. The context must be
 * an Activity, and a BookStoreActivity for the confirmation step, since the code casts to both.
 */
package com.sytarix.fragment.store.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BaseAppCompatActivity;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.store.BookDetailModel;
import com.sytarix.model.store.BuyEbookModel;

public class BuyEbook {
    public BookDetailModel mBook;

    public Context mContext;
    public BaseFragment mFragement;

    public BuyEbook(Context context, BaseFragment fragment, BookDetailModel book){
        this.mContext = context;
        this.mFragement = fragment;
        this.mBook = book;
    }

    /**
     * Three outcomes: not logged in runs failHanlder and then asks to log in; enough balance asks
     * for confirmation; too little balance runs rechargeHandler. Example: balance 50 and price 50
     * passes the >= check, while price 51 goes to recharge. Cancelling the confirmation dialog
     * runs failHanlder, since it is passed as the cancel action.
     */
    public void execute(final Runnable okHandler, final Runnable failHanlder, final Runnable rechargeHandler, final boolean getBookOnly){
        if(!SessionInfo.isLoggedIn(mContext)){
            if(failHanlder != null)
                failHanlder.run();

            // The login prompt can only be shown when the context is a BaseAppCompatActivity.
            if(mContext instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) mContext).checkLogin();
            }
        }
        else if(SessionInfo.accountInfo.getBalanceNumber() >= mBook.getPriceNumber()) {
            ((BookStoreActivity)mContext).showAlertDlg(String.format(mContext.getString(R.string.book_store_detail_buy_confirm_message),
                    mBook.name), new Runnable() {
                @Override
                public void run() {
                    buyConfirm(okHandler, failHanlder, rechargeHandler, getBookOnly);
                }
            }, failHanlder, mContext.getResources().getString(R.string.lblOkButton), mContext.getResources().getString(R.string.lblCancelButton), false);
        }
        else{
            if(rechargeHandler != null)
                rechargeHandler.run();
        }
    }

    /**
     * Runs the purchase off the UI thread because buyBook blocks; only error_code "0" counts as
     * success, and "-3" is handed to rechargeHandler when one is given.
     */
    private void  buyConfirm(final Runnable okHandler,final Runnable failHanlder, final Runnable rechargeHandler, final boolean getBookOnly){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BuyEbookModel model = new BuyEbookModel(String.valueOf(mBook.id));
                final APIResultObj result = model.buyBook();

                if (result.error_code.equals("0")) {
                    // Account info is refreshed on the worker thread, before the UI callback, so
                    // that handlers see the new balance.
                    SessionInfo.restriveAccountInfo();
                }

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.error_code.equals("0")) {
                            // getBookOnly shows a toast and never runs okHandler; otherwise a
                            // modal dialog runs okHandler after OK dismisses it.
                            if (!getBookOnly) {
                                final Dialog alertDlg = new Dialog(mContext, R.style.TransparentDialog);
                                View v = LayoutInflater.from(mContext).inflate(R.layout.layout_info_dialog, null);
                                alertDlg.setContentView(v);
                                alertDlg.setCanceledOnTouchOutside(false);

                                TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                                Button btnYes = (Button) v.findViewById(R.id.btnYes);
                                btnYes.setText(mContext.getResources().getString(R.string.lblOkButton));

                                tvTitle.setText(String.format(mContext.getString(R.string.book_store_buy_book_success_message), mBook.name));

                                btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDlg.dismiss();
                                        if (okHandler != null)
                                            okHandler.run();
                                    }
                                });

                                alertDlg.show();
                            }
                            else
                                Toast.makeText(mContext, String.format(mContext.getString(R.string.book_store_buy_book_success_message), mBook.name), Toast.LENGTH_LONG).show();

                            // The owned-book list is reloaded on its own thread after every
                            // successful purchase, in either display mode.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SessionInfo.loadOwnerBook(mContext, true);
                                }
                            }).start();
                        } else if (result.error_code.equals("-3") && rechargeHandler != null) {
                            if (rechargeHandler != null)
                                rechargeHandler.run();
                        } else {
                            Toast.makeText(mContext, result.error_message, Toast.LENGTH_LONG).show();

                            if (failHanlder != null)
                                failHanlder.run();
                        }
                    }
                });
            }
        }).start();
    }
}
