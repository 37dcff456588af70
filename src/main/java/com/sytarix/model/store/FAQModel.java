/*
 * One FAQ entry (title and content) loaded through StoreBaseModel, either from the FAQ endpoint
 * with caching on or from a URL the caller supplies.
 */
package com.sytarix.model.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;

public class FAQModel extends StoreBaseModel {
    @Expose
    @SerializedName("title")
    public String    title;

    @Expose
    @SerializedName("content")
    public String    content;

    public FAQModel(){
        super(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_FAQ));
        setCache(true);
    }
    
    /**
     * Does not call setCache, so caching stays at StoreBaseModel's default.
     */
    public FAQModel(String overrideUrl){
        super(overrideUrl);
    }
}
