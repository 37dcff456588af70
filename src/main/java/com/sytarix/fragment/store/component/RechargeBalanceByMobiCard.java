/*
 * Runs the dialog flow for topping up a balance with a phone scratch card, sent as provider, card
 * code and serial number. A user who is not logged in is sent to the host activity's login check
 * instead, and no dialog appears. Otherwise a fresh dialog is built with three provider radio
 * buttons. Each of them calls cardProviderChanged, which updates mProvider and the highlight
 * colours. Charge checks both fields and then runs RechargeMobiCard on a worker thread. The result
 * goes to the UI thread, where error_code "0" closes the dialog and calls okHandler. Any other
 * code keeps the dialog open and calls failHandler.
 */
package com.sytarix.fragment.store.component;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BaseAppCompatActivity;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.RechargeMobiCard;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.UIUtil;

import java.util.List;

import nl.siegmann.epublib.util.StringUtil;

public class RechargeBalanceByMobiCard {


    Context mContext;
    Dialog popupDlg;
    private static final String CARD_PROVIDER_VINAPHONE = "Vinaphone";
    private static final String CARD_PROVIDER_MOBIFONE = "Mobifone";
    private static final String CARD_PROVIDER_VIETTEL = "Viettel";
    /**
     * Starts as the Vinaphone constant. After any radio click it holds that button's label text,
     * and that label is what is sent to RechargeMobiCard.
     */
    String mProvider = CARD_PROVIDER_VINAPHONE;

    RadioGroup radioGroupProvider;
    RadioButton radio_Vinaphone;
    RadioButton radio_Mobifone;
    RadioButton radio_Viettel;
    EditText txtMaThe;
    EditText txtSerialNumber;
    Button btnCharge;
    Button btnClose;

    public RechargeBalanceByMobiCard(Context mContext) {
        this.mContext = mContext;
    }

    public void startRecharge(final Runnable okHandler, final Runnable failHandler,
                              final Runnable cancelHandler) {
        if (!SessionInfo.isLoggedIn(mContext)) {
            // Only BaseActivity and BaseAppCompatActivity hosts can trigger login. Other contexts
            // leave a logged-out user with no response.
            if (mContext instanceof BaseActivity) {
                ((BaseActivity) mContext).checkLogin(3);
            } else if (mContext instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) mContext).checkLogin();
            }
        } else {

            // A new dialog and new view references are created on each call. mProvider is not
            // reset, so a reopened dialog keeps the last chosen provider.
            popupDlg = new Dialog(mContext, R.style.TransparentDialog);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View dialogView = inflater.inflate(R.layout.setting_recharge_balance_mobicard, null);

            btnClose = (Button) dialogView.findViewById(R.id.btnClose);
            btnCharge = (Button) dialogView.findViewById(R.id.btnCharge);
            radio_Vinaphone = (RadioButton) dialogView.findViewById(R.id.radio_Vinaphone);
            radio_Mobifone = (RadioButton) dialogView.findViewById(R.id.radio_Mobifone);
            radio_Viettel = (RadioButton) dialogView.findViewById(R.id.radio_Viettel);
            txtMaThe = (EditText) dialogView.findViewById(R.id.txtMaThe);
            txtSerialNumber = (EditText) dialogView.findViewById(R.id.txtSerialNumber);
            radioGroupProvider = (RadioGroup) dialogView.findViewById(R.id.radioGroupProvider);

            txtMaThe.setInputType(InputType.TYPE_CLASS_TEXT);
            txtSerialNumber.setInputType(InputType.TYPE_CLASS_TEXT);

            // All three radios share cardProviderChanged. The clicked view is passed in, so its
            // label decides the provider.
            radio_Vinaphone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardProviderChanged(view);
                }
            });
            radio_Mobifone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardProviderChanged(view);
                }
            });
            radio_Viettel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardProviderChanged(view);
                }
            });

            btnCharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The code is checked before the serial, so only the first missing field is
                    // reported. Both checks keep the dialog open.
                    if (StringUtil.isEmpty(txtMaThe.getText().toString())) {
                        Toast.makeText(mContext, R.string.setting_recharge_balance_card_phone_error_no_code,
                                Toast.LENGTH_SHORT).show();
                    } else if (StringUtil.isEmpty(txtSerialNumber.getText().toString())) {
                        Toast.makeText(mContext, R.string.setting_recharge_balance_card_phone_error_no_serial,
                                Toast.LENGTH_SHORT).show();
                    } else {

                        if (mContext instanceof BaseActivity) {
                            ((BaseActivity) mContext).showSpinner();
                        } else if (mContext instanceof BaseAppCompatActivity) {
                            ((BaseAppCompatActivity) mContext).showSpinner();
                        }


                        // Provider, code and serial are captured at click time. Changes made
                        // during the request do not affect it.
                        final RechargeMobiCard recharger =
                                new RechargeMobiCard(mProvider,
                                        txtMaThe.getText().toString(),
                                        txtSerialNumber.getText().toString());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Blocks this worker thread until the request finishes, keeping
                                // network work off the UI thread.
                                final APIResultObj result = recharger.execute();

                                final Runnable doneHandler = new Runnable() {
                                    @Override
                                    public void run() {

                                        // "0" is the only success code. Success dismisses the
                                        // dialog before okHandler runs.
                                        if (result.error_code.equals("0")) {
                                            popupDlg.dismiss();

                                            if (okHandler != null) {
                                                okHandler.run();
                                            }

                                        } else {
                                            // Failure leaves the dialog up and refocuses the code
                                            // field for another attempt.
                                            txtMaThe.requestFocus();
                                            if (failHandler != null) {
                                                failHandler.run();
                                            }
                                        }


                                        // The server's error_message is shown on both success and
                                        // failure.
                                        Toast.makeText(mContext, result.error_message,
                                                Toast.LENGTH_LONG).show();
                                    }
                                };
                                // The result Runnable is posted only through the two known base
                                // activity types. Any other context never runs it.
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

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDlg.dismiss();
                    if (cancelHandler != null) {
                        cancelHandler.run();
                    }
                }
            });
            // Together with the outside-touch setting, only Close or a successful charge can
            // dismiss the dialog.
            popupDlg.setCancelable(false);
            popupDlg.show();

        }
    }


    /**
     * Stores the clicked button's label as the provider. It then recolours every radio inside
     * radioGroupProvider tagged "cardprovider": black for all, then the tab-title colour for the
     * one whose text matches.
     */
    private void cardProviderChanged(View view) {
        mProvider = ((RadioButton) view).getText().toString();

        // Views are found by tag rather than by id, so any RadioButton tagged "cardprovider" in
        // the group takes part in highlighting. Views with that tag must be RadioButtons, or the
        // casts below fail.
        List<View> views = UIUtil.findViewWithTagRecursively(radioGroupProvider, "cardprovider");

        // highlight the selected provider, reset the others
        for (int i = 0; i < views.size(); i++) {
            ((RadioButton) views.get(i)).setTextColor(mContext.getResources().getColor(R.color.black));
            // Matching is by exact label text. If two buttons share a label, both are highlighted.
            if (((RadioButton) views.get(i)).getText().toString().equals(mProvider)) {

                ((RadioButton) views.get(i)).setTextColor(mContext.getResources().getColor(R.color.color_tab_title));
            }
        }

    }
}
