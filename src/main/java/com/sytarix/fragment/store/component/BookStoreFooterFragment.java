/*
 * Shows the store footer, with an FAQ button and a subscriber-registration button whose container
 * is hidden for a logged-in subscriber. setContext must be called before the view is created,
 * because every click handler and the login check use mParent. Registration goes through
 * RegSubscriberPopup with two callbacks: one hides the register button, and the other shows a
 * balance message that can start a recharge and then clicks the register button again.
 */
package com.sytarix.fragment.store.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.SessionInfo;

public class BookStoreFooterFragment extends BaseFragment{
    BookStoreActivity mParent;

    Button btnFAQ;
    Button btnRegisterSubscriber;

    public BookStoreFooterFragment() {
    }

    /**
     * Must be called before onCreateView, which reads mParent.
     */
    public void setContext(BookStoreActivity context) {
        this.mParent = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_store_layout_fragment_footer, container, false);
        btnFAQ = (Button) view.findViewById(R.id.btnFAQ);

        btnRegisterSubscriber = (Button) view.findViewById(R.id.btnRegisterSubscriber);
        btnFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.showFAQ();
            }
        });

        // Hidden only when all three hold; a logged-in user whose account info is not loaded still
        // sees the button.
        if(SessionInfo.isLoggedIn(mParent) && SessionInfo.accountInfo != null && SessionInfo.accountInfo.isSubscriber())
            ((View)btnRegisterSubscriber.getParent()).setVisibility(View.GONE);

        btnRegisterSubscriber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is made on every click, so no registration state carries over
                // between attempts.
                RegSubscriberPopup hander = new RegSubscriberPopup(mParent, BookStoreFooterFragment.this);
                hander.startRegister(new Runnable() {
                    @Override
                    public void run() {
                        ((View)btnRegisterSubscriber.getParent()).setVisibility(View.GONE);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Second callback: puts the current account balance into the message and
                        // offers a recharge. OK starts it; Cancel passes null and does nothing
                        // more.
                        String notEnoughtMoneyMsg = String.format(getString(R.string.book_detail_buy_rent_not_enough_balance_message),
                                SessionInfo.accountInfo.getBalance());

                        mParent.showAlertDlg(notEnoughtMoneyMsg, new Runnable() {
                            @Override
                            public void run() {
                                RechargeWrapper charger = new RechargeWrapper(mParent);
                                charger.setHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After the recharge handler runs, the registration is
                                        // started again by clicking the same button.
                                        btnRegisterSubscriber.performClick();
                                    }
                                }, null, null);
                                charger.execute();
                            }
                        }, null, getResources().getString(R.string.lblOkButton), getResources().getString(R.string.lblCancelButton), false);
                    }
                });
            }
        });

        return view;
    }
}
