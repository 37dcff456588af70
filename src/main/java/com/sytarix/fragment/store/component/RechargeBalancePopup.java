/*
 * Shows a modal recharge dialog for a logged-in user and sends the chosen payment method down one
 * of two paths. Clicking a method tile stores selectedMethod and switches which input section is
 * visible, clicking a package tile stores selectedAmount, and the next button dispatches on both.
 * Card methods ("mobi", "komo") submit the typed codes on a worker thread and handle the result on
 * the UI thread, while other methods start LoadOnePay, which fetches a redirect URL and opens
 * PayWebViewActivity. Success closes the dialog and runs the caller's ok handler, a card error
 * runs the fail handler, and the close button runs the cancel handler.
 */
package com.sytarix.fragment.store.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.book.AppManager;
import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BaseAppCompatActivity;
import com.sytarix.komo.PayWebViewActivity;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.RechargeKomoCard;
import com.sytarix.model.RechargeMobiCard;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.store.OnePayModel;
import com.sytarix.util.Common;
import com.sytarix.util.RequestParam;
import com.sytarix.util.UIUtil;

import java.util.List;

import nl.siegmann.epublib.util.StringUtil;

/**
 * Each openRecharge call builds a new dialog and rebinds the view fields, but selectedMethod,
 * selectedAmount and mProvider are never reset, so they keep their values from any earlier dialog
 * opened on the same instance.
 */
public class RechargeBalancePopup {
    /**
     * Expected to be a BaseActivity or BaseAppCompatActivity; for any other Context the login
     * redirect and spinner calls are skipped, and the card result handlers are never posted to the
     * UI thread.
     */
    Context mContext;
    private Dialog popupDlg;
    private View mainView;
    private Button btnClose;
    private Button btnNext;

    private LinearLayout layoutPackage;


    /**
     * Caller callbacks stored by openRecharge; any of them may be null and each is checked before
     * it is run.
     */
    private Runnable runOK;
    private Runnable runCancel;
    private Runnable runFail;

    /**
     * These values must equal the tags of the clickable parents of the "methodIcon" views, because
     * paymentMethodClick compares each parent tag against them. For the non-card methods the value
     * is also sent as the "payment" request parameter.
     */
    private static final String METHOD_ATM = "atm";
    private static final String METHOD_KOMO = "komo";
    private static final String METHOD_MOBI = "mobi";
    private static final String METHOD_VISA = "visa";

    /**
     * Empty until a method tile is tapped; btnContinueClick treats the empty string as no method
     * chosen.
     */
    private String selectedMethod = "";

    private LinearLayout layoutKomoCard;
    private LinearLayout layoutMobi;

    private RadioGroup radioGroupProvider;
    private RadioButton radio_Vinaphone;
    private RadioButton radio_Mobifone;
    private RadioButton radio_Viettel;

    private EditText txtMaThe;
    private EditText txtSerialNumber;

    private static final String CARD_PROVIDER_VINAPHONE = "Vinaphone";
    private static final String CARD_PROVIDER_VIETTEL = "Viettel";
    private static final String CARD_PROVIDER_MOBIFONE = "Mobifone";

    private EditText txtKomoCode;
    /**
     * Starts at the first constant, but cardProviderChanged overwrites it with the tapped button's
     * label, so it equals a constant only if the layout label text matches it exactly.
     */
    private String mProvider = CARD_PROVIDER_VINAPHONE;

    /**
     * Zero means no package chosen; packageClick sets it from the tile tag.
     */
    private int selectedAmount = 0;

    public RechargeBalancePopup(Context context) {
        mContext = context;
    }

    public void openRecharge(Runnable okHandler, Runnable failHandler, Runnable cancelHandler) {
        // When no one is logged in, this only triggers the login flow and returns before storing
        // handlers or building the dialog, so none of the callbacks will run for this call.
        if (SessionInfo.isLoggedIn(mContext) == false) {
            if (mContext instanceof BaseActivity) {
                ((BaseActivity) mContext).checkLogin(3);
            } else if (mContext instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) mContext).checkLogin();
            }

            return;
        }

        runOK = okHandler;
        runFail = failHandler;
        runCancel = cancelHandler;

        // The view is inflated without a parent because setContentView below attaches it to the
        // dialog.
        popupDlg = new Dialog(mContext, R.style.TransparentDialog);
        mainView = LayoutInflater.from(mContext).inflate(R.layout.setting_recharge_balance_popup, null);

        btnClose = (Button)mainView.findViewById(R.id.btnClose);
        btnNext = (Button)mainView.findViewById(R.id.btnNext);

        layoutPackage = (LinearLayout)mainView.findViewById(R.id.layoutPackage);

        layoutMobi = (LinearLayout)mainView.findViewById(R.id.layoutMobi);

        radio_Vinaphone = (RadioButton)mainView.findViewById(R.id.radio_Vinaphone);
        radio_Mobifone = (RadioButton)mainView.findViewById(R.id.radio_Mobifone);
        radio_Viettel = (RadioButton)mainView.findViewById(R.id.radio_Viettel);

        txtMaThe = (EditText)mainView.findViewById(R.id.txtMaThe);
        txtSerialNumber = (EditText)mainView.findViewById(R.id.txtSerialNumber);

        radioGroupProvider = (RadioGroup)mainView.findViewById(R.id.radioGroupProvider);

        // Forces plain text input on the code fields, replacing whatever input type the layout
        // declares.
        txtMaThe.setInputType(InputType.TYPE_CLASS_TEXT);
        txtSerialNumber.setInputType(InputType.TYPE_CLASS_TEXT);


        layoutKomoCard = (LinearLayout)mainView.findViewById(R.id.layoutKomoCard);
        txtKomoCode = (EditText)mainView.findViewById(R.id.txtKomoCode);
        txtKomoCode.setInputType(InputType.TYPE_CLASS_TEXT);

        // initUIEvents dereferences btnClose, btnNext and the radio buttons, so every view field
        // above must be bound before this call.
        initUIEvents();

        // Back presses and outside taps cannot close the dialog; the only dismiss calls in this
        // class are the close button and the two success paths.
        popupDlg.setCancelable(false);
        popupDlg.setContentView(mainView);
        popupDlg.setCanceledOnTouchOutside(false);
        popupDlg.show();
    }

    private void initUIEvents() {
        // Listeners go on each icon's parent rather than the icon, so the whole tile is clickable
        // and the parent's tag carries the method name that paymentMethodClick reads.
        List<View> lstIcons = UIUtil.findViewWithTagRecursively((ViewGroup)mainView.findViewById(R.id.layoutMethod), "methodIcon");
        for(int i = 0; i < lstIcons.size(); i ++) {
            View icon = lstIcons.get(i);
            ((View)icon.getParent()).setOnClickListener(paymentMethodClick);
        }

        // The package tiles use the same scheme: the parent of each "packageText" view gets
        // packageClick, and its tag encodes the amount.
        lstIcons = UIUtil.findViewWithTagRecursively((ViewGroup)mainView.findViewById(R.id.layoutPackage), "packageText");
        for(int i = 0; i < lstIcons.size(); i ++) {
            View icon = lstIcons.get(i);
            ((View)icon.getParent()).setOnClickListener(packageClick);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDlg.dismiss();
                if (runCancel != null)
                    runCancel.run();
            }
        });
        btnNext.setOnClickListener(btnContinueClick);

        // All three provider buttons route to cardProviderChanged and pass themselves as the view.
        radio_Vinaphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardProviderChanged(v);
            }
        });

        radio_Mobifone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardProviderChanged(v);
            }
        });

        radio_Viettel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardProviderChanged(v);
            }
        });
    }

    /**
     * Stores the tapped button's label as the provider, then colours every "cardprovider"-tagged
     * button in the group black and gives the button whose label matches the highlight colour.
     * Because matching is by label text, the highlight follows the label and not the view.
     */
    private void cardProviderChanged(View view) {
        mProvider = ((RadioButton) view).getText().toString();

        List<View> views = UIUtil.findViewWithTagRecursively(radioGroupProvider, "cardprovider");

        for (int i = 0; i < views.size(); i ++) {
            ((RadioButton)views.get(i)).setTextColor(mContext.getResources().getColor(R.color.black));

            if (((RadioButton)views.get(i)).getText().toString().equals(mProvider)) {
                ((RadioButton)views.get(i)).setTextColor(mContext.getResources().getColor(R.color.color_tab_title));
            }
        }
    }

    View.OnClickListener paymentMethodClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the tapped tile parent, whose tag is the method name.
            selectedMethod = v.getTag().toString();
            // First resets every method icon to its inactive drawable, which is picked from its
            // parent's tag, then swaps only the tapped tile's icon to the active variant.
            List<View> lstIcons = UIUtil.findViewWithTagRecursively((ViewGroup)mainView.findViewById(R.id.layoutMethod), "methodIcon");
            for(int i = 0; i < lstIcons.size(); i ++) {
                ImageView icon = (ImageView)lstIcons.get(i);

                String methodName = ((View)icon.getParent()).getTag().toString();

                if (methodName.equals(METHOD_ATM))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_atm));
                else if (methodName.equals(METHOD_KOMO))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_the_komo));
                else if (methodName.equals(METHOD_MOBI))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_thecao));
                else if (methodName.equals(METHOD_VISA))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_visa));
            }

            ImageView icon = (ImageView)v.findViewWithTag("methodIcon");

            if (icon != null) {
                if (selectedMethod.equals(METHOD_ATM))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_atm_active));
                else if (selectedMethod.equals(METHOD_KOMO))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_the_komo_active));
                else if (selectedMethod.equals(METHOD_MOBI))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_thecao_active));
                else if (selectedMethod.equals(METHOD_VISA))
                    icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tt_visa_active));
            }


            // Card methods hide the package list, show only their own entry section and use the OK
            // label. Any other tag, including one matching none of the four constants, shows the
            // package list with the continue label.
            if (selectedMethod.equals(METHOD_MOBI) || selectedMethod.equals(METHOD_KOMO)) {
                layoutPackage.setVisibility(View.GONE);
                layoutKomoCard.setVisibility(View.GONE);
                layoutMobi.setVisibility(View.GONE);

                if (selectedMethod.equals(METHOD_KOMO)) {
                    layoutKomoCard.setVisibility(View.VISIBLE);
                } else {
                    layoutMobi.setVisibility(View.VISIBLE);
                }

                btnNext.setText(mContext.getResources().getString(R.string.lblOkButton));
            } else {
                layoutPackage.setVisibility(View.VISIBLE);
                layoutKomoCard.setVisibility(View.GONE);
                layoutMobi.setVisibility(View.GONE);

                btnNext.setText(mContext.getResources().getString(R.string.button_continue_label));
            }
        }
    };

    /**
     * Rejects an empty code with a toast. Otherwise it shows the spinner and runs
     * RechargeKomoCard.execute off the UI thread, then posts the result back to the UI thread. The
     * code text is read once before the thread starts, so later edits do not change the request.
     */
    private void rechargeByKomoCode() {
        if (StringUtil.isEmpty(txtKomoCode.getText().toString())) {
            Toast.makeText(mContext, R.string.setting_recharge_balance_card_phone_error_no_code, Toast.LENGTH_SHORT).show();
        } else {
            if (mContext instanceof BaseActivity)
                ((BaseActivity)mContext).showSpinner();
            else if (mContext instanceof BaseAppCompatActivity)
                ((BaseAppCompatActivity)mContext).showSpinner();

            final RechargeKomoCard recharger = new RechargeKomoCard(txtKomoCode.getText().toString());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final APIResultObj result = recharger.execute();

                    Runnable doneHandler = new Runnable() {
                        @Override
                        public void run() {
                            // An error_code of "0" means success: the dialog closes and runOK
                            // runs. Any other code keeps the dialog open, refocuses the code
                            // field, runs runFail and shows the result's error_message.
                            if (result.error_code.equals("0")) {
                                popupDlg.dismiss();

                                if (runOK != null)
                                    runOK.run();

                            } else {
                                txtKomoCode.requestFocus();

                                if (runFail != null)
                                    runFail.run();

                                Toast.makeText(mContext, result.error_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // Hides the spinner and posts doneHandler to the UI thread, because the Toast
                    // and view calls inside it must run there.
                    if (mContext instanceof BaseActivity) {
                        ((BaseActivity)mContext).dismissSpinner();
                        ((BaseActivity)mContext).runOnUiThread(doneHandler);
                    } else if (mContext instanceof BaseAppCompatActivity) {
                        ((BaseAppCompatActivity)mContext).dismissSpinner();
                        ((BaseAppCompatActivity)mContext).runOnUiThread(doneHandler);
                    }
                }
            }).start();
        }
    }

    /**
     * Both the card code and the serial are required, and they are checked in that order, so a
     * missing code is reported first. The request also carries mProvider, which stays at its
     * default until a provider button is tapped.
     */
    private void rechargeByMobiCard() {
        if (StringUtil.isEmpty(txtMaThe.getText().toString())) {
            Toast.makeText(mContext, R.string.setting_recharge_balance_card_phone_error_no_code, Toast.LENGTH_SHORT).show();
        } else if (StringUtil.isEmpty(txtSerialNumber.getText().toString())) {
            Toast.makeText(mContext, R.string.setting_recharge_balance_card_phone_error_no_serial, Toast.LENGTH_SHORT).show();
        } else {
            if (mContext instanceof BaseActivity)
                ((BaseActivity)mContext).showSpinner();
            else if (mContext instanceof BaseAppCompatActivity)
                ((BaseAppCompatActivity)mContext).showSpinner();

            final RechargeMobiCard recharger = new RechargeMobiCard(mProvider, txtMaThe.getText().toString(),
                    txtSerialNumber.getText().toString());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final APIResultObj result = recharger.execute();

                    Runnable doneHandler = new Runnable() {
                        @Override
                        public void run() {
                            if (result.error_code.equals("0")) {
                                popupDlg.dismiss();

                                if (runOK != null)
                                    runOK.run();

                            } else {
                                // On failure, focus returns to the code field and not to the
                                // serial field.
                                txtMaThe.requestFocus();

                                if (runFail != null)
                                    runFail.run();

                                Toast.makeText(mContext, result.error_message, Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    if (mContext instanceof BaseActivity) {
                        ((BaseActivity)mContext).dismissSpinner();
                        ((BaseActivity)mContext).runOnUiThread(doneHandler);
                    } else if (mContext instanceof BaseAppCompatActivity) {
                        ((BaseAppCompatActivity)mContext).dismissSpinner();
                        ((BaseAppCompatActivity)mContext).runOnUiThread(doneHandler);
                    }
                }
            }).start();
        }
    }

    /**
     * Spinner helpers used by the package payment path; the card paths repeat the same casts
     * inline.
     */
    private void showSpinner() {
        if (mContext instanceof BaseActivity) {
            ((BaseActivity)mContext).showSpinner();
        } else if (mContext instanceof BaseAppCompatActivity) {
            ((BaseAppCompatActivity)mContext).showSpinner();
        }
    }

    private void dissmissSpinner() {
        if (mContext instanceof BaseActivity) {
            ((BaseActivity)mContext).dismissSpinner();
        } else if (mContext instanceof BaseAppCompatActivity) {
            ((BaseAppCompatActivity)mContext).dismissSpinner();
        }
    }

    /**
     * Fetches a payment redirect for the chosen method and amount. The request parameters are
     * built in the constructor, so selectedMethod and selectedAmount are captured on the UI thread
     * when the task is created, not when it runs.
     */
    private class LoadOnePay extends AsyncTask {

        List<RequestParam> requestParams;

        public LoadOnePay() {
            // Credentials are read from stored preferences through the application context and
            // default to empty strings when absent.
            Context context = AppManager.getInstance().getApplicationContext();
            String encryptedUsername = Common.readPreferences(context, "encrypted_username", "");
            String encryptedPassword = Common.readPreferences(context, "encrypted_password", "");

            requestParams = RequestParam
                    .build("payment", selectedMethod, "amount", String.valueOf(selectedAmount), "user_token", encryptedUsername, "user_code", encryptedPassword);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; onPostExecute treats a null result the same as a missing
            // redirect URL.
            return new OnePayModel().loadDataSingle(requestParams, OnePayModel.class);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                OnePayModel model = (OnePayModel) result;

                if (!TextUtils.isEmpty(model.redirect_url)) {
                    // The suffix begins with "&", so it extends an existing query string; for
                    // example, ...?a=1 becomes ...?a=1&target=web.
                    model.redirect_url += "&target=web";

                    // The success callback is registered through a static setter on
                    // PayWebViewActivity before that activity starts. On success it closes this
                    // dialog and runs runOK, and the reported balance is not used here.
                    PayWebViewActivity.setOnOnePaySuccess(new PayWebViewActivity.IOnePaySuccessPayment() {
                        @Override
                        public void onOnePaySuccess(double balance) {
                            popupDlg.dismiss();

                            if (runOK != null) {
                                runOK.run();
                            }
                        }
                    });

                    Intent intent = new Intent(mContext, PayWebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", model.redirect_url);
                    intent.putExtras(bundle);

                    // The spinner is hidden 2000 ms after this is scheduled, while the activity
                    // launch below happens immediately.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dissmissSpinner();
                        }
                    }, 2000);

                    mContext.startActivity(intent);
                } else {
                    // A null result and an empty redirect URL both end the same way: the spinner
                    // is hidden and a not-available toast is shown, with no callback run.
                    dissmissSpinner();
                    Toast.makeText(mContext, R.string.recharge_one_pay_not_available_error_message, Toast.LENGTH_LONG).show();
                }
            } else {
                dissmissSpinner();
                Toast.makeText(mContext, R.string.recharge_one_pay_not_available_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resets every package tile to the bordered background with highlight-coloured text, then
     * fills the tapped tile with the highlight colour and turns its text white.
     */
    View.OnClickListener packageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String selectedTag = v.getTag().toString();

            List<View> lstPackages = UIUtil.findViewWithTagRecursively((ViewGroup)mainView.findViewById(R.id.layoutPackage), "packageText");
            for(int i = 0; i < lstPackages.size(); i ++) {
                View icon = lstPackages.get(i);
                ((View)icon.getParent()).setBackgroundResource(R.drawable.bg_rectangle_bordered_green);
                ((TextView)icon).setTextColor(mContext.getResources().getColor(R.color.color_tab_title));
            }

            v.setBackgroundColor(mContext.getResources().getColor(R.color.color_tab_title));

            ((TextView)v.findViewWithTag("packageText")).setTextColor(mContext.getResources().getColor(R.color.white));

            // The tag minus the word "Package" must be an integer, so "Package100" gives
            // selectedAmount 100; anything else makes Integer.parseInt throw
            // NumberFormatException.
            selectedTag = selectedTag.replace("Package", "");

            selectedAmount = Integer.parseInt(selectedTag);
        }
    };

    /**
     * The checks run in order. Card methods go straight to their own validation and ignore
     * selectedAmount, while an empty method or a zero amount shows a prompt. Otherwise the spinner
     * is shown and LoadOnePay fetches the redirect for the remaining methods.
     */
    View.OnClickListener btnContinueClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedMethod.equals(METHOD_MOBI)) {
                rechargeByMobiCard();
            } else if (selectedMethod.equals(METHOD_KOMO)) {
                rechargeByKomoCode();
            } else if(TextUtils.isEmpty(selectedMethod)) {
                Toast.makeText(mContext, R.string.recharge_no_payment_method_message, Toast.LENGTH_SHORT).show();
            } else if(selectedAmount == 0) {
                Toast.makeText(mContext, R.string.recharge_no_amount_package_message, Toast.LENGTH_SHORT).show();
            } else {
                showSpinner();
                new LoadOnePay().execute();
            }
        }
    };
}
