/*
 * Runs the dialog flow for topping up a balance with a card code. A user who is not logged in is
 * sent to the host activity's login check instead, and no dialog appears. Otherwise a fresh
 * non-cancelable dialog takes the code and runs RechargeKomoCard on a background thread. The
 * result then goes to the UI thread, where error_code "0" picks the ok path and anything else
 * picks the fail path. The three caller Runnables are optional: any of them may be null.
 */
package com.sytarix.fragment.store.component;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BaseAppCompatActivity;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.RechargeKomoCard;
import com.sytarix.model.SessionInfo;

import nl.siegmann.epublib.util.StringUtil;

public class RechargeBalanceByKomoCard {

    EditText txtMaThe;
    Button btnCharge;
    Button btnClose;

    Context mContext;
    /**
     * Replaced on each startRecharge call. The charge and close listeners dismiss whichever dialog
     * this field holds at the time they run.
     */
    Dialog popupDlg;

    public RechargeBalanceByKomoCard(Context mContext) {
        this.mContext = mContext;
    }

    public void startRecharge(final Runnable okHandler, final Runnable failHandler,
                              final Runnable cancelHandler) {

        if (!SessionInfo.isLoggedIn(mContext)) {
            // The host must extend BaseActivity or BaseAppCompatActivity. For any other context, a
            // logged-out user gets no feedback at all.
            if (mContext instanceof BaseActivity) {
                ((BaseActivity) mContext).checkLogin(3);
            } else if (mContext instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) mContext).checkLogin();
            }
        } else {

            popupDlg = new Dialog(mContext, R.style.TransparentDialog);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View dialogView = inflater.inflate(R.layout.setting_recharge_balance_komocard, null);

            btnClose = (Button) dialogView.findViewById(R.id.btnClose);
            btnCharge = (Button) dialogView.findViewById(R.id.btnCharge);
            txtMaThe = (EditText) dialogView.findViewById(R.id.txtMaThe);
            txtMaThe.setInputType(InputType.TYPE_CLASS_TEXT);

            btnCharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Blocks the request when the code is empty and shows a toast. The dialog
                    // stays open.
                    if (StringUtil.isEmpty(txtMaThe.getText().toString())) {
                        Toast.makeText(mContext, R.string.setting_recharge_balance_card_phone_error_no_code,
                                Toast.LENGTH_SHORT).show();
                    } else {

                        if (mContext instanceof BaseActivity) {
                            ((BaseActivity) mContext).showSpinner();
                        } else if (mContext instanceof BaseAppCompatActivity) {
                            ((BaseAppCompatActivity) mContext).showSpinner();
                        }


                        // The code is read once, here, so edits made while the request is running
                        // are not sent.
                        final RechargeKomoCard recharger =
                                new RechargeKomoCard(txtMaThe.getText().toString());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Runs synchronously on this worker thread, so the network call
                                // stays off the UI thread.
                                final APIResultObj result = recharger.execute();

                                final Runnable doneHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success closes the dialog before okHandler runs.
                                        if (result.error_code.equals("0")) {
                                            popupDlg.dismiss();

                                            if (okHandler != null) {
                                                okHandler.run();
                                            }

                                        } else {
                                            // On failure the dialog stays open and focus returns
                                            // to the code field so the user can retry.
                                            txtMaThe.requestFocus();
                                            if (failHandler != null) {
                                                failHandler.run();
                                            }
                                        }

                                        // The server's message is shown on both success and
                                        // failure.
                                        Toast.makeText(mContext, result.error_message,
                                                Toast.LENGTH_LONG).show();
                                    }
                                };

                                // doneHandler is posted only for the two known base activity
                                // types. For any other context, no result handling runs.
                                if (mContext instanceof BaseActivity) {
                                    ((BaseActivity) mContext).dismissSpinner();
                                    ((BaseActivity) mContext).runOnUiThread(doneHandler);
                                } else if (mContext instanceof BaseAppCompatActivity) {
                                    ((BaseAppCompatActivity) mContext).dismissSpinner();
                                    ((BaseAppCompatActivity) mContext).runOnUiThread(doneHandler);
                                }


                            }
                        }).start();
                    }
                }
            });


            popupDlg.setContentView(dialogView);
            popupDlg.setCanceledOnTouchOutside(false);
            // Back and outside taps cannot close the dialog. Only Close (which runs cancelHandler)
            // or a successful charge dismisses it.
            popupDlg.setCancelable(false);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDlg.dismiss();
                    if (cancelHandler != null) {
                        cancelHandler.run();
                    }
                }
            });
            popupDlg.show();

        }
    }


}
