/*
 * Rents an ebook for a chosen period through the store rent endpoint and maps the response to an
 * APIResultObj. rentBook sends the credentials from preferences, the product id, and the rental
 * length as the "day" parameter. Success is reported as code "0".
 */
package com.sytarix.model.store;

import android.content.Context;
import android.text.TextUtils;

import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

public class RentEbookModel {
    private String              productId;
    private String              rentDay;
    private Handler             handler;

    public RentEbookModel(String productId, String rentDay) {
        this.productId  =   productId;
        // Kept as a string and sent unchanged as the "day" parameter.
        this.rentDay    =   rentDay;
        this.handler    =   new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_RENT_BOOK));
    }

    public APIResultObj rentBook() {
        APIResultObj    result          =   new APIResultObj();
        Context         context         =   AppManager.getInstance().getApplicationContext();
        String          username        =   Common.readPreferences(context, "encrypted_username", "");
        String          password        =   Common.readPreferences(context, "encrypted_password", "");

        this.handler.addNameValuePair("username", username);
        this.handler.addNameValuePair("password", password);
        this.handler.addNameValuePair("product_id", this.productId);
        this.handler.addNameValuePair("day", this.rentDay);

        // Three outcomes are possible. A failed request gives "-10001" with connect_error. A
        // non-empty code other than "0" is passed through with the server message, or
        // error_unspecified when that is empty. Any other response, including an empty code, is
        // treated as a successful rental with code "0".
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
