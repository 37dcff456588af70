/*
 * Sends a purchase request for one ebook to the store buy endpoint and turns the response into an
 * APIResultObj. buyBook reads the encrypted username and password from preferences, not from
 * SessionInfo. It adds them with the product id to the Handler built in the constructor, then
 * executes that Handler.
 */
package com.sytarix.model.store;

import android.content.Context;
import android.text.TextUtils;

import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

public class BuyEbookModel {
    public String      eBookId;
    public Handler     handler;

    public BuyEbookModel(String eBookId) {
        this.eBookId    =   eBookId;
        this.handler    =   new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_BUY_BOOK));
    }

    public APIResultObj buyBook() {
        APIResultObj        result          =   new APIResultObj();
        Context             context         =   AppManager.getInstance().getApplicationContext();
        String              username        =   Common.readPreferences(context, "encrypted_username", "");
        String              password        =   Common.readPreferences(context, "encrypted_password", "");

        this.handler.addNameValuePair("username", username);
        this.handler.addNameValuePair("password", password);
        this.handler.addNameValuePair("product_id", eBookId);

        // Three outcomes are possible. A failed request gives code "-10001" with the connect_error
        // text. A non-empty code other than "0" is passed through, with the server message or,
        // when that is empty, error_unspecified. Anything else, including a missing or empty
        // error_code, counts as success with code "0" and an empty message.
        if (this.handler.execute()) {
            String  errorCode       =   this.handler.getValue("error_code");
            String  errorMessage    =   this.handler.getValue("error_message");

            if (!TextUtils.isEmpty(errorCode) && !"0".equals(errorCode)) {
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage    =   context.getResources().getString(R.string.error_unspecified);
                }

                result.error_code       =   errorCode;
                result.error_message    =   errorMessage;
            }
            else {
                result.error_code       =   "0";
                result.error_message    =   "";
            }
        }
        else {
            result.error_code       =   "-10001";
            result.error_message    =   context.getResources().getString(R.string.connect_error);
        }

        return result;
    }
}
