/*
 * Settings screen that shows the account details, a badge with the comment count, the app version
 * and the subscription state, plus a menu of rows that hand their work to the parent
 * SettingActivity. setParent must be called before the view is created and before any row is
 * clicked, because the listeners call mParent directly. The comment count comes from the text of
 * the tab activity's badge. On resume the count is checked again, and if it is zero the tab
 * activity is asked once to reload the counter. The subscription row asks an active subscriber to
 * confirm before extending, sends everyone else straight to registration, and when the balance is
 * too low offers a recharge that restarts the flow afterwards.
 */
package com.sytarix.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytarix.fragment.store.component.RechargeWrapper;
import com.sytarix.fragment.store.component.RegSubscriberPopup;
import com.sytarix.komo.KOMOApplication;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.SessionInfo;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SettingFragment extends BaseFragment{
    /**
     * Owning activity. It also holds the comment badge that this fragment creates, hides and
     * replaces.
     */
    private SettingActivity mParent;

    public void setParent(SettingActivity parent) { mParent = parent; }

    private TextView txtName;
    private TextView txtEmail;
    private TextView txtRegisterDate;
    private TextView txtAvalibaleBalance;
    private TextView txtLabelComment;
    private TextView id_version_number;
    @Override
    public void onResume() {
        super.onResume();

        // Passing true allows a single counter reload if no comments are counted yet.
        checkNewComment(true);
    }
    /**
     * Reads the comment count and redraws the badge on the comment label. When the count is zero
     * and refreshOnNoCount is true, it asks the tab activity to reload the counter and then runs
     * again with false, so each call leads to at most one reload.
     */
    private void checkNewComment(boolean refreshOnNoCount)
    {
        // Nothing happens until the parent holds a badge view, which onCreateView creates only
        // when the count is above zero.
        if (mParent == null || mParent.badgeViewComment == null)
            return;

        int countComment = 0;
        if (mParent.mTabActivity.mBadgeViewComment != null && mParent.mTabActivity.mBadgeViewComment.getText().toString ().length () > 0) {
            // The count is parsed from the badge's displayed text, which must be a plain integer
            // such as "3". Empty text counts as 0.
            countComment = Integer.valueOf(mParent.mTabActivity.mBadgeViewComment.getText().toString ());
        }

        // The old badge is hidden before a new one is attached, so repeated checks don't stack
        // badges on the label.
        mParent.badgeViewComment.hide();

        if (countComment > 0) {
            mParent.badgeViewComment = new BadgeView(getActivity().getApplicationContext(), txtLabelComment);
            mParent.badgeViewComment.setTextSize(12);
            mParent.badgeViewComment.setText(String.valueOf(countComment));
            mParent.badgeViewComment.show();
        } else if (refreshOnNoCount) {
            // The reload callback runs the check again with false, which ends the chain even if
            // the count is still zero.
            mParent.mTabActivity.loadCommentCounter(new Runnable() {
                @Override
                public void run() {
                    checkNewComment(false);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // "Unknown" stays in place if the package lookup fails.
        String versionCode = "Unknown";
        //get version of app
        try
        {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        LinearLayout layoutRateApp = (LinearLayout) view.findViewById(R.id.layoutRateApp);
        LinearLayout layoutComment = (LinearLayout) view.findViewById(R.id.layoutComment);
        LinearLayout layoutLichSuGiaoDich = (LinearLayout) view.findViewById(R.id.lishSuGiaoDich);
        LinearLayout layoutFAQ = (LinearLayout) view.findViewById(R.id.layoutFAQ);
        LinearLayout layoutDevloper = (LinearLayout) view.findViewById((R.id.layoutDevloper));
        LinearLayout layoutChallenge = (LinearLayout) view.findViewById((R.id.layoutChallenge));
        this.txtLabelComment = (TextView) view.findViewById(R.id.txtCommentLabel);

        txtName = (TextView) view.findViewById(R.id.txtName);
        txtEmail = (TextView) view.findViewById(R.id.txtEmail);
        txtRegisterDate = (TextView) view.findViewById((R.id.txtRegisterDate));
        txtAvalibaleBalance = (TextView) view.findViewById((R.id.txtAvalibaleBalance));

        // With no logged-in account, the whole container around the name row is hidden.
        if (SessionInfo.accountInfo != null) {
            txtName.setText(SessionInfo.accountInfo.getFullName());
            txtEmail.setText(SessionInfo.accountInfo.getEmail());
            txtRegisterDate.setText(String.format("%s %s",
                    getString(R.string.account_info_register_date_label),
                    SessionInfo.accountInfo.getRegisterDate()));
            txtAvalibaleBalance.setText(SessionInfo.accountInfo.getBalance());
        } else {
            ((View) txtName.getParent()).setVisibility(View.GONE);
        }

        // Draws the same initial badge as checkNewComment, but never triggers a counter reload,
        // and only hides an existing badge when the count is zero.
        if (mParent != null) {
            int countComment = 0;
            if (mParent.mTabActivity.mBadgeViewComment != null && mParent.mTabActivity.mBadgeViewComment.getText().toString ().length () > 0) {
                countComment = Integer.valueOf(mParent.mTabActivity.mBadgeViewComment.getText().toString ());
            }

            if (countComment > 0) {
                mParent.badgeViewComment = new BadgeView(getActivity().getApplicationContext(), txtLabelComment);
                mParent.badgeViewComment.setTextSize(12);
                mParent.badgeViewComment.setText(String.valueOf(countComment));
                mParent.badgeViewComment.show();
            } else if (mParent.badgeViewComment != null) {
                mParent.badgeViewComment.hide();
            }
        }
        id_version_number = (TextView) view.findViewById(R.id.id_version_number);
        id_version_number.setText(versionCode);

        layoutRateApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.rateApp();
            }
        });

        layoutFAQ.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showFAQ();
            }
        });

        layoutDevloper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showDeveloperPopup();
            }
        });


        layoutComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showComment();
            }
        });

        layoutLichSuGiaoDich.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showLichSuGiaoDich();
            }
        });

        layoutChallenge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.showChallengeFragment();
            }
        });

        LinearLayout layoutChangePass = (LinearLayout) view.findViewById(R.id.layoutChangePass);
        layoutChangePass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.changePassword();
            }
        });

        LinearLayout layoutDevice = (LinearLayout) view.findViewById(R.id.layoutDevice);
        layoutDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showDeviceList();
            }
        });

        // Deregistration first asks for confirmation. Touches outside the dialog are ignored, so
        // the user has to press one of the two buttons.
        LinearLayout layoutDeregister = (LinearLayout) view.findViewById(R.id.layoutDeregister);
        layoutDeregister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //khai bao dialog
                final Dialog alertDlg = new Dialog(mParent,
                        R.style.TransparentDialog);
                View dialogView = LayoutInflater.from(mParent)
                        .inflate(R.layout.layout_confirm_dialog, null);
                alertDlg.setContentView(dialogView);
                alertDlg.setCanceledOnTouchOutside(false);

                TextView tvTitle = (TextView) dialogView
                        .findViewById(R.id.tvTitle);
                Button btnYes = (Button) dialogView.findViewById(R.id.btnYes);
                Button btnNo = (Button) dialogView.findViewById(R.id.btnNo);

                btnYes.setText(getResources().getString(R.string.lblOkButton));
                btnNo.setText(getResources().getString(
                        R.string.lblCancelButton));


                tvTitle.setText(getResources().getString(R.string.msg_deregister_confirm));
                //thuc hien khi nhan vao button Ok,

                btnYes.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before deregistration starts.
                        alertDlg.dismiss();
                        mParent.deRegisterAccount();
                    }
                });
                btnNo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDlg.dismiss();
                    }
                });
                alertDlg.show();
            }
        });

        LinearLayout layoutSubscriber = (LinearLayout) view.findViewById(R.id.layoutSubscriber);
        TextView txtSubscriberTitle = (TextView) view.findViewById(R.id.txtSubscriberTitle);
        TextView txtSubscriberRemain = (TextView) view.findViewById(R.id.txtSubscriberRemain);
        ImageView imgSubscriberAction = (ImageView) view.findViewById(R.id.imgSubscriberAction);
        // Without an account, or for a non-subscriber, only the action icon is shown. A subscriber
        // sees the expiry date in place of the icon.
        if (SessionInfo.accountInfo == null || !SessionInfo.accountInfo.isSubscriber()) {
            imgSubscriberAction.setVisibility(View.VISIBLE);
            txtSubscriberRemain.setVisibility(View.GONE);
        } else {
            imgSubscriberAction.setVisibility(View.GONE);
            txtSubscriberRemain.setVisibility(View.VISIBLE);

            txtSubscriberTitle.setText(R.string.fragment_setting_label_subcriber_expiry);
            txtSubscriberTitle.setTextColor(getResources().getColor(R.color.black));

            if (SessionInfo.accountInfo.getSubscriberExpiry() != null) {
                // Locale.US keeps the dd/MM/yyyy digits the same whatever the app language is. A
                // missing expiry date is shown as "N/A".
                DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                txtSubscriberRemain.setText(sdf.format(SessionInfo.accountInfo.getSubscriberExpiry()));
            } else
                txtSubscriberRemain.setText("N/A");

            // An expired subscription replaces the title set just above with the expired title and
            // its colour.
            if (SessionInfo.accountInfo.isSubscriberExpired()) {
                txtSubscriberTitle.setText(R.string.setting_subscriber_expired_title);
                txtSubscriberTitle.setTextColor(getResources().getColor(R.color.content_title_color));
            }
        }

        layoutSubscriber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an active, unexpired subscriber gets a confirmation that shows the current
                // expiry date. Expired users and non-subscribers go straight to the register flow.
                if (SessionInfo.accountInfo.isSubscriber() && !SessionInfo.accountInfo.isSubscriberExpired()) {// check trang thai
                    final Dialog alertDlg = new Dialog(mParent,
                            R.style.TransparentDialog);
                    View dialogView = LayoutInflater.from(mParent)
                            .inflate(R.layout.layout_confirm_dialog, null);
                    alertDlg.setContentView(dialogView);
                    alertDlg.setCanceledOnTouchOutside(false);

                    TextView tvTitle = (TextView) dialogView
                            .findViewById(R.id.tvTitle);
                    Button btnYes = (Button) dialogView.findViewById(R.id.btnYes);
                    Button btnNo = (Button) dialogView.findViewById(R.id.btnNo);

                    btnYes.setText(getResources().getString(R.string.lblOkButton));
                    btnNo.setText(getResources().getString(
                            R.string.lblCancelButton));

                    DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    // The expiry date, or "N/A", fills the placeholder in the confirmation string
                    // resource.
                    tvTitle.setText(String.format(getString(R.string.book_store_subcriber_register_extend_confirm), (SessionInfo.accountInfo.getSubscriberExpiry() != null)?sdf.format(SessionInfo.accountInfo.getSubscriberExpiry()):"N/A"));
                    //thuc hien khi nhan vao button Ok,

                    btnYes.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alertDlg.dismiss();

                            subscriberExtendOrRegister();
                        }
                    });
                    btnNo.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            alertDlg.dismiss();
                        }
                    });
                    alertDlg.show();
                } else
                    subscriberExtendOrRegister();
            }
        });


        LinearLayout layoutCoupon = (LinearLayout) view.findViewById(R.id.layoutCoupon);
        layoutCoupon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.registerCoupon();
            }
        });

        final TextView idLanguageText = (TextView) view.findViewById(R.id.idLanguageText);
        LinearLayout layoutLanguage = (LinearLayout) view.findViewById(R.id.layoutLanguage);
        layoutLanguage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any label other than "english" (case ignored) switches the locale to vi. After
                // setting the locale, the parent is asked to show the settings fragment again.
                String lang = "vi";
                if (idLanguageText.getText().toString().toLowerCase().equals("english"))
                    lang = "en";
                KOMOApplication.setLocale(mParent.getApplicationContext(), lang);
                mParent.showSettingFragment();
            }
        });

        LinearLayout layoutNaptien = (LinearLayout) view.findViewById((R.id.layoutNaptien));
        layoutNaptien.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargeBalance();
            }
        });

        return view;
    }

    /**
     * Starts a balance top-up, and the settings fragment is shown again when the success handler
     * runs. Only the first of the three handlers is supplied.
     */
    private void rechargeBalance()
    {
        RechargeWrapper charger = new RechargeWrapper(mParent);
        charger.setHandler(new Runnable()
        {
            @Override
            public void run() {
                mParent.showSettingFragment();
            }
        }, null, null);

        charger.execute();
    }

    /**
     * Runs subscription registration or extension through RegSubscriberPopup, and the settings
     * fragment is shown again when it succeeds. The second handler handles a low balance: it shows
     * an alert with the current balance, and if the user accepts, a recharge starts whose success
     * handler calls this method again, so the subscription is retried after each top-up.
     */
    private void subscriberExtendOrRegister()
    {
        Runnable okHandler = new Runnable() {
            @Override
            public void run() {
                mParent.showSettingFragment();
            }
        };

        // Both the activity and this fragment are passed to the popup handler.
        RegSubscriberPopup hander = new RegSubscriberPopup(mParent, this);
        hander.startRegister(okHandler, new Runnable() {
            @Override
            public void run() {
                mParent.showAlertDlg(String.format(
                                getString(R.string.book_detail_buy_rent_not_enough_balance_message),
                                SessionInfo.accountInfo.getBalance()),
                        new Runnable() {
                            @Override
                            public void run() {
                                RechargeWrapper charger = new RechargeWrapper(mParent);
                                charger.setHandler(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        subscriberExtendOrRegister();
                                    }
                                }, null, null);

                                charger.execute();
                            }
                        },
                        null, getResources().getString(R.string.lblOkButton),
                        getResources().getString(R.string.lblCancelButton));
            }
        });
    }

}
