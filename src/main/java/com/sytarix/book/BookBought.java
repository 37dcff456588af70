package com.sytarix.book;

import com.sytarix.book.AppManager.URLs;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

import org.json.JSONArray;

/**
 * The books a member owns (bought, rented, given, ...), as listed by the server.
 */
public class BookBought {
	private String memberId;

	public BookBought(String memberId) {
		this.memberId = memberId;
	}

	/**
	 * Fetches the member's books and keeps the array as the offline book list. Returns null when
	 * the request fails or error_code is not "0".
	 */
	public JSONArray downloadAndCacheBookList() {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_BOOK_LIST));
		handler.addNameValuePair("member_id", memberId);
		if (!handler.execute() || !"0".equals(handler.getValue("error_code"))) {
			return null;
		}
		JSONArray books = handler.getJsonArray("books");
		if (books != null) {
			Common.saveTextToFile(Common.getStaticDataPath() + SessionInfo.memberid + "_booklist.json", books.toString(), false);
		}
		return books;
	}

	/**
	 * Removes a book from the member's list on the server. True when error_code is "0".
	 */
	public boolean doRemoveBook(String bookId) {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_REMOVE_BOOK));
		handler.addNameValuePair("member_id", memberId);
		handler.addNameValuePair("book_id", bookId);
		return handler.execute() && "0".equals(handler.getValue("error_code"));
	}
}
