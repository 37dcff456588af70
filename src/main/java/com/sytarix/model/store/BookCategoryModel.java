/*
 * Store category tree: each node has an id, a name and child nodes of the same type, loaded
 * through StoreBaseModel from an endpoint chosen at construction. The CategoryLoadType constructor
 * picks the category, publisher or author listing endpoint. Both constructors turn caching on.
 */
package com.sytarix.model.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;

import java.util.List;

public class BookCategoryModel extends StoreBaseModel {
    public enum CategoryLoadType {
        BY_CATEGORY,
        BY_PUBLISHER,
        BY_AUTHOR
    }

    @Expose
    @SerializedName("id")
    public String                       id;

    @Expose
    @SerializedName("name")
    public String                       name;

    @Expose
    @SerializedName("child")
    public List<BookCategoryModel>      child;

    public BookCategoryModel(CategoryLoadType type){
        // The plain category URL goes to super first and is then replaced for publisher or author
        // loads; BY_CATEGORY keeps it.
        super(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_GET_CATEGORY));
        if(type == CategoryLoadType.BY_PUBLISHER)
            ApiUrl = AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_GET_CATEGORY_BY_PUBLISHER);
        else if(type == CategoryLoadType.BY_AUTHOR)
        	ApiUrl = AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_GET_CATEGORY_BY_AUTHOR);
        setCache(true);
    }
    
    public BookCategoryModel(){
        super(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_GET_CATEGORY));
        setCache(true);
    }
}
