/*
 * Wraps the challenge API: a list of challenge items, each with a target and the books read toward
 * it, plus static calls that fetch, create, cancel, close or update a challenge. Each call builds
 * a StoreHomeModel for one API URL, applies its cache and posts the session's encoded username and
 * password with any call-specific values. getChallenge and startChallenge parse the reply into
 * ChallengeItem objects and copy the handler's error code and message into a new ChallengeModel.
 * The other three calls discard the reply.
 */
package com.sytarix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;
import com.sytarix.model.store.StoreBaseModel;
import com.sytarix.model.store.StoreHomeModel;
import com.sytarix.util.RequestParam;

import java.util.List;

public class ChallengeModel extends StoreBaseModel{
    @Expose
    @SerializedName("data")
    public List<ChallengeItem> data;

    public class ChallengeItem{
        @Expose
        @SerializedName("id")
        public int id;
        @Expose
        @SerializedName("start_date")
        public String start_date;
        @Expose
        @SerializedName("end_date")
        public String end_date;

        @Expose
        @SerializedName("target")
        public int target;

        @Expose
        @SerializedName("target_on")
        public String target_on;

        @Expose
        @SerializedName("status")
        public String status;

        /**
         * Books counted toward this item, each with its own read percent and start and end dates.
         */
        @Expose
        @SerializedName("read_books")
        public List<ReadBookItem> read_books;
    }

    public class ReadBookItem{
        @Expose
        @SerializedName("id")
        public int id;
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("cover_img")
        public String cover_img;
        @Expose
        @SerializedName("url")
        public String url;
        @Expose
        @SerializedName("percent")
        public int percent;
        @Expose
        @SerializedName("start_date")
        public String start_date;
        @Expose
        @SerializedName("end_date")
        public String end_date;
    }

    /**
     * Every instance, including the result holders below, is tied to the get URL with caching on;
     * the static calls send their requests through a separate StoreHomeModel.
     */
    public ChallengeModel(){
       super(AppManager.getInstance().getApiUrl(AppManager.URLs.URL_CHALLENGE_GET));
        setCache(true);
    }

    public static ChallengeModel getChallenge(){
        String access_api = AppManager.getInstance().getApiUrl(AppManager.URLs.URL_CHALLENGE_GET);
        StoreHomeModel handler = new StoreHomeModel(access_api);

        ChallengeModel result = new ChallengeModel();
        // The list comes from the handler, and its error fields are copied afterwards so callers
        // can check the returned model.
        result.data = handler.applyCache().loadData(RequestParam.build("user_name", SessionInfo.encodedUsername,
                "password", SessionInfo.encodedPassword
        ), ChallengeItem.class);
        result.error_code = handler.error_code;
        result.error_message = handler.error_message;
        return result;
    }

    public static ChallengeModel startChallenge(int amount){
        String access_api = AppManager.getInstance().getApiUrl(AppManager.URLs.URL_CHALLENGE_CREATE);
        StoreHomeModel handler = new StoreHomeModel(access_api);
        ChallengeModel result = new ChallengeModel();
        // The target is sent as decimal text, so 5 becomes "5".
        result.data = handler.applyCache().loadData(RequestParam.build("user_name", SessionInfo.encodedUsername,
                "password", SessionInfo.encodedPassword,
                "target", String.valueOf(amount)
        ), ChallengeItem.class);

        result.error_code = handler.error_code;
        result.error_message = handler.error_message;
        return result;
    }

    public static void cancelChallenge(){
        String access_api = AppManager.getInstance().getApiUrl(AppManager.URLs.URL_CHALLENGE_CANCEL);
        StoreHomeModel handler = new StoreHomeModel(access_api);
        // The reply is parsed as a plain Object and dropped, so the caller gets no result or error
        // code.
        handler.applyCache().loadDataSingle(RequestParam.build("user_name", SessionInfo.encodedUsername,
                "password", SessionInfo.encodedPassword
        ), Object.class);
    }

    public static void closeChallenge(){
        String access_api = AppManager.getInstance().getApiUrl(AppManager.URLs.URL_CHALLENGE_CLOSE);
        StoreHomeModel handler = new StoreHomeModel(access_api);
        handler.applyCache().loadDataSingle(RequestParam.build("user_name", SessionInfo.encodedUsername,
                "password", SessionInfo.encodedPassword
        ), Object.class);
    }

    public static void updateReadBookStatus(int book_id, int percent){
        String access_api = AppManager.getInstance().getApiUrl(AppManager.URLs.URL_CHALLENGE_STATUS);
        StoreHomeModel handler = new StoreHomeModel(access_api);
        // Sends the book id and percent as text with the credentials; as with cancel and close,
        // nothing is returned.
        handler.applyCache().loadDataSingle(RequestParam.build("user_name", SessionInfo.encodedUsername,
                "password", SessionInfo.encodedPassword,
                "book_id", String.valueOf(book_id),
                "percent", String.valueOf(percent)
        ), Object.class);
    }

}
