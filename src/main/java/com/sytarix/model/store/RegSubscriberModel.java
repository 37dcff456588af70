/*
 * Registers the member for a subscription package through the store endpoint and maps the response
 * to an APIResultObj. regSubscriber sends the encrypted username and password read from
 * preferences, along with the package id under "pkg_id".
 */
package com.sytarix.model.store;

import android.content.Context;
import android.text.TextUtils;

import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

public class RegSubscriberModel {
    public String      packageId;
    public Handler     handler;

    /**
     * The constructor argument is stored as packageId and sent as the pkg_id parameter.
     */
    public RegSubscriberModel(String registerId) {
        this.packageId  =   registerId;
        this.handler    =   new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_REG_SUBSCRIBER));
    }

    public APIResultObj regSubscriber() {
        APIResultObj    result          =   new APIResultObj();
        Context         context         =   AppManager.getInstance().getApplicationContext();
        String          username        =   Common.readPreferences(context, "encrypted_username", "");
        String          password        =   Common.readPreferences(context, "encrypted_password", "");

        this.handler.addNameValuePair("username", username);
        this.handler.addNameValuePair("password", password);
        this.handler.addNameValuePair("pkg_id", this.packageId);

        // Three outcomes are possible. A failed request gives "-10001" with the connect_error
        // text. A non-empty code other than "0" is passed through with the server message, or
        // error_unspecified when that is empty. Any other response, including an empty code,
        // counts as success with code "0".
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
