/*
 * Describes the store home response as Gson sees it: a banner group, a list of categories, and
 * three single category sections, each bound through @Expose so StoreBaseModel's parser fills it.
 * The default constructor targets the STORE_HOME URL with caching on, while the other constructor
 * takes any URL and leaves caching off.
 */
package com.sytarix.model.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;

import java.util.List;

public class StoreHomeModel extends StoreBaseModel {

    @Expose
    @SerializedName("banner_list")
    public HomeBannerListModel banner_list;

    @Expose
    @SerializedName("book_list")
    public List<HomeCateModel> book_list;

    @Expose
    @SerializedName("new_hot_list")
    public HomeCateModel new_hot_list;

    @Expose
    @SerializedName("new_combo_list")
    public HomeCateModel new_combo_list;

    @Expose
    @SerializedName("comming_soon_list")
    public HomeCateModel comming_soon_list;


    public StoreHomeModel() {
        super(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_HOME));
        setCache(true);
    }

    public StoreHomeModel(String apiURL) {
        super(apiURL);
    }

    /**
     * Groups four banner slots, each a list of BannerModel, under the banner_list key.
     */
    public class HomeBannerListModel {

        @Expose
        @SerializedName("banner_top")
        public List<BannerModel> banner_top;

        @Expose
        @SerializedName("banner_1")
        public List<BannerModel> banner_1;

        @Expose
        @SerializedName("banner_2")
        public List<BannerModel> banner_2;

        @Expose
        @SerializedName("banner_3")
        public List<BannerModel> banner_3;

    }

    /**
     * Holds one category's id, name and books. It is used both for entries of book_list and for
     * the three single sections.
     */
    public class HomeCateModel {

        @Expose
        @SerializedName("cate_id")
        public String cate_id;

        @Expose
        @SerializedName("cate_name")
        public String cate_name;

        @Expose
        @SerializedName("books")
        public List<BookInfoModel> books;
    }
}
