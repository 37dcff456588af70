/*
 * Claims a free or subscriber e-book for the logged-in user: it checks login, then calls
 * getFreeBook on a worker thread and reports back on the UI thread. An empty result string takes
 * the success path: account info is refreshed and okHandler runs. Any other string is shown as a
 * toast and failHanlder runs. The context must be an Activity, since the result is posted with
 * runOnUiThread.
 */
package com.sytarix.fragment.store.component;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BaseAppCompatActivity;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.store.BuyFreeEbookModel;

public class DownloadFreeOrSubscriberEbook {
    public Context mContext;
    public BaseFragment mFragement;

    public String ebookId;
    public String ebookName;

    public DownloadFreeOrSubscriberEbook(Context context, BaseFragment fragment, String epubId, String bookName){
        this.mContext = context;
        this.mFragement = fragment;
        this.ebookId = epubId;
        this.ebookName = bookName;
    }

    /**
     * Not logged in: failHanlder runs first, then the login prompt is shown when the context is a
     * BaseAppCompatActivity; no request is made.
     */
    public void execute(final Runnable okHandler, final Runnable failHanlder){
        if(!SessionInfo.isLoggedIn(mContext)){
            if(failHanlder != null)
                failHanlder.run();

            if(mContext instanceof BaseAppCompatActivity) {
                ((BaseAppCompatActivity) mContext).checkLogin();
            }
        }
        else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final BuyFreeEbookModel model = new BuyFreeEbookModel(String.valueOf(ebookId));
                            final String result =  model.getFreeBook();

                            // The refresh runs on the worker thread, before the UI callback, so
                            // okHandler sees updated account info.
                            if(result.equals(""))
                                SessionInfo.restriveAccountInfo();

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(result.equals("")) {
                                        if(okHandler != null)
                                            okHandler.run();
                                    }
                                    else {
                                        // The non-empty result text itself is the message shown to
                                        // the user.
                                        Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();

                                        if(failHanlder != null)
                                            failHanlder.run();
                                    }
                                }
                            });

                        }
                    }).start();
        }
    }
}
