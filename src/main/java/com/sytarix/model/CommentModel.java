package com.sytarix.model;


import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member's comment (feedback) and the answer to it, plus the calls that list and send them.
 */
public class CommentModel {
	private static final String PREF_READ_REPLIES = "read_comment_replies";

	public String id = "";
	public String ngay_tao = "";
	public String title = "";
	public String comment = "";
	public String reply = "";
	public String reply_date = "";

	private String memberId;

	public CommentModel(String memberId) {
		this.memberId = memberId;
	}

	/**
	 * Returns null when the request fails or error_code is not "0", else the comments of "data".
	 */
	public ArrayList<CommentModel> getListComments() {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_COMMENT_LIST));
		handler.addNameValuePair("member_id", memberId);
		if (!handler.execute() || !"0".equals(handler.getValue("error_code"))) {
			return null;
		}
		ArrayList<CommentModel> result = new ArrayList<CommentModel>();
		JSONArray arr = handler.getJsonArray("data");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject obj = arr.optJSONObject(i);
			if (obj == null) continue;
			CommentModel item = new CommentModel(memberId);
			item.id = obj.optString("id");
			item.ngay_tao = obj.optString("ngay_tao");
			item.title = obj.optString("title");
			item.comment = obj.optString("comment");
			item.reply = obj.optString("reply");
			item.reply_date = obj.optString("reply_date");
			result.add(item);
		}
		return result;
	}

	/**
	 * Sends a comment. ebookId is "" and rating "0" for a general comment; the end-of-book popup
	 * sends the book id and the chosen rating. True when error_code is "0".
	 */
	public boolean createComment(String title, String comment, String osVersion, String deviceId, String ebookId, String rating) {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_COMMENT_CREATE));
		handler.addNameValuePair("member_id", memberId);
		handler.addNameValuePair("title", title);
		handler.addNameValuePair("comment", comment);
		handler.addNameValuePair("os_version", osVersion);
		handler.addNameValuePair("device_id", deviceId);
		handler.addNameValuePair("ebook_id", ebookId);
		handler.addNameValuePair("rating", rating);
		return handler.execute() && "0".equals(handler.getValue("error_code"));
	}

	/**
	 * Counts the comments whose reply has not been read yet. With markAsRead, every reply in the
	 * list is remembered as read first, so the count is then 0. A null list counts 0.
	 */
	public static int GetCountNewComment(List<CommentModel> comments, boolean markAsRead) {
		if (comments == null) return 0;
		List<String> replies = new ArrayList<String>();
		for (CommentModel item : comments) {
			if (item.reply != null && !item.reply.isEmpty()) replies.add(item.id + "_" + item.reply_date);
		}
		return Common.countUnseen(AppManager.getInstance().getApplicationContext(), PREF_READ_REPLIES, replies, markAsRead);
	}
}
