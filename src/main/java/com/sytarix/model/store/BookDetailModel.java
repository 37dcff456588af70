/*
 * Full store detail of one book. To BookInfoModel's list fields it adds the description, author
 * and publisher names with their ids, review texts, an aggregate rating block and reader comments.
 * It reuses BookInfoModel's URL-enum constructor to target the book-detail endpoint, with caching
 * on.
 */
package com.sytarix.model.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;

import java.util.List;

public class BookDetailModel extends BookInfoModel {
    @Expose
    @SerializedName("description")
    public String               description     =   "";

    @Expose
    @SerializedName("authors")
    public String               authors         =   "";

    @Expose
    @SerializedName("author_ids")
    public String               author_ids      =   "";

    @Expose
    @SerializedName("publishers")
    public String               publishers      =   "";
    
    @Expose
    @SerializedName("publisher_ids")
    public String               publisher_ids   =   "";

    @Expose
    @SerializedName("komo_review")
    public String               komo_review     =   "";

    @Expose
    @SerializedName("expert_review")
    public String               expert_review   =   "";

    @Expose
    @SerializedName("comment_rating")
    public CommentRating        comment_rating;

    @Expose
    @SerializedName("reader_review")
    public List<ReaderCommentModel>  reader_review;
    
    public BookDetailModel() {
        // Passes the enum rather than a resolved URL; BookInfoModel(AppManager.URLs) resolves it
        // through AppManager.
        super(AppManager.URLs.STORE_BOOK_DETAIL);
        setCache(true);
    }

    /**
     * Rating summary with one field per star level from 5 down to 1. Every count is a string
     * defaulting to "0", so callers must parse values before doing arithmetic.
     */
    public class CommentRating {
        @Expose
        @SerializedName("total")
        public String total             =   "0";

        @Expose
        @SerializedName("rating")
        public String rating            =   "0";

        @Expose
        @SerializedName("rating_5")
        public String rating_5          =   "0";

        @Expose
        @SerializedName("rating_4")
        public String rating_4          =   "0";

        @Expose
        @SerializedName("rating_3")
        public String rating_3          =   "0";

        @Expose
        @SerializedName("rating_2")
        public String rating_2          =   "0";

        @Expose
        @SerializedName("rating_1")
        public String rating_1          =   "0";
    }
    
    /**
     * One reader review; ids, star rating and vote counts are ints defaulting to 0, and text
     * fields default to empty.
     */
    public class ReaderCommentModel{
    	@Expose
    	@SerializedName("comment_id")
    	public int     comment_id  = 0;
    	@Expose
    	@SerializedName("content")
    	public String content      = "";
    	@Expose
    	@SerializedName("user_full_name")
    	public String user_full_name = "";
    	@Expose
    	@SerializedName("title")
    	public String title = "";
    	@Expose
    	@SerializedName("user_id")
    	public int user_id = 0;
    	@Expose
    	@SerializedName("rating")
    	public int rating = 0;
    	@Expose
    	@SerializedName("vote_up")
    	public int vote_up = 0;
    	@Expose
    	@SerializedName("vote_down")
    	public int vote_down = 0;
    	@Expose
    	@SerializedName("time")
    	public String time = "";
    }
}
