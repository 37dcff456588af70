/*
 * Plain JSON model for one store banner, filled by Gson from its exposed fields. BookInfoModel has
 * a constructor that turns a banner into a list entry, copying the banner's type into both its url
 * and type fields.
 */
package com.sytarix.model.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BannerModel {
    /**
     * Type values named in code for the banner's type field.
     */
    public static final String BANNER_TYPE_BOOK_PUBLISHER   = "publisher";
    public static final String BANNER_TYPE_BOOK_INFO        = "bookinfo";
    public static final String BANNER_TYPE_BOOK_STORE       = "bookstore";
    public static final String BANNER_TYPE_CATEGORY         = "category";
    public static final String BANNER_TYPE_SUPER_BOOK_STORE = "superbookstore";
    
    @Expose
    @SerializedName("id")
    public String id;
    
    @Expose
    @SerializedName("title")
    public String title;
    
    @Expose
    @SerializedName("image_url")
    public String image_url;
    
    @Expose
    @SerializedName("type")
    public String type;
}
