/*
 * Payment-start model loaded through StoreBaseModel that exposes the redirect_url from the
 * response. The default constructor targets the payment-start endpoint with caching turned off.
 */
package com.sytarix.model.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;

public class OnePayModel extends StoreBaseModel {

    public OnePayModel(){
        super(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_ONE_PAY_START));
        setCache(false);
    }

    /**
     * Does not call setCache, so caching stays at StoreBaseModel's default.
     */
    public OnePayModel(String overrideUrl) {
        super(overrideUrl);
    }


    @Expose
    @SerializedName("redirect_url")
    public String   redirect_url;
}
