/*
 * Claims a free ebook through the store buy-free endpoint and reports the outcome as a single
 * string. getFreeBook sends the encrypted username and password from preferences with the product
 * id. It returns an empty string on success, or otherwise the message to show.
 */
package com.sytarix.model.store;

import android.content.Context;
import android.text.TextUtils;

import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

public class BuyFreeEbookModel {
    public String      eBookId;
    public Handler     handler;

    public BuyFreeEbookModel(String eBookId) {
        this.eBookId    =   eBookId;
        this.handler    =   new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_BUY_FREE));
    }

    public String getFreeBook() {
        String              result          =   "";
        Context             context         =   AppManager.getInstance().getApplicationContext();
        String              username        =   Common.readPreferences(context, "encrypted_username", "");
        String              password        =   Common.readPreferences(context, "encrypted_password", "");

        this.handler.addNameValuePair("username", username);
        this.handler.addNameValuePair("password", password);
        this.handler.addNameValuePair("product_id", eBookId);

        if (this.handler.execute()) {
            String  errorCode       =   this.handler.getValue("error_code");
            // The server message is read first and kept only on failure. On success it is cleared,
            // so callers test for an empty result; an empty or missing error_code also counts as
            // success.
            result    =   this.handler.getValue("error_message");

            if (!TextUtils.isEmpty(errorCode) && !"0".equals(errorCode)) {
                if (TextUtils.isEmpty(result)) {
                    result    =   context.getResources().getString(R.string.error_unspecified);
                }
            }
            else {
                result    =   "";
            }
        }
        else {
            // A failed request returns the connect_error text; this form reports no error code.
            result    =   context.getResources().getString(R.string.connect_error);
        }

        return result;
    }
}
