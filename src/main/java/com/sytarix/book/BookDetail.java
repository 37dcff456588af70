/*
 * Builds a book record from a JSON object, derives its BookState from a type code or from its
 * availability and sender fields, and answers time-based checks such as expiry or pending lending
 * against the current clock. The image link is normalized into processUrl each time the image is
 * set, so getFixedUrl usually returns that cached value.
 */
package com.sytarix.book;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetail {
	
	public enum BookState {
		BOOK_BUYING,
		BOOK_LENT,
		BOOK_BORROW,
		BOOK_RENT,
		BOOK_GIVEN,
		BOOK_SUBSCRIPTION
	};
	
	private boolean downloaded;
	private String image = "";
	private String name = "";
	private String author = "";
	private String category = "";
	private String id = "";
	private String processUrl = "";
	private String revision = "";
	private String currentRevision = "";
	private String url = "";
	private long availFrom = 0;
	private long availTo = 0;
	private int fromUserId = 0;
	private long last_read = 0;
	private int deleted = 0;
	private String message = "";
	private String fromUser = "";
	private String type = "";
	private BookState bookState = BookState.BOOK_BUYING;
	private float lastPercent = 0;
	
	/**
	 * The fields are read in order, and a missing key throws and stops parsing there. Fields after
	 * that key keep their empty or zero defaults, so the state is then derived from partial data.
	 */
	public BookDetail(JSONObject jobj)
	{
		try {
			author = jobj.getString("author");
			name =	jobj.getString("title");
			category = jobj.getString("category");
			id = jobj.getString("id");
			setImage(jobj.getString("image"));
			revision = jobj.getString("revision");
			url =	jobj.getString("url");
			currentRevision = revision;
			// Seconds become milliseconds so they can be compared with Date.getTime(). For
			// example, 60 is stored as 60000.
			availFrom = jobj.getLong("avail_from")*1000;
			availTo = jobj.getLong("avail_to") * 1000;
			fromUserId = jobj.getInt("from_user_id");
			message = jobj.getString("message");
			fromUser = jobj.getString("from_user");
			type = jobj.getString("type");
			if(jobj.has("is_deleted"))
			{
				deleted = jobj.getInt("is_deleted");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Without a type code, the state is derived from the availability and sender fields
		if(type.isEmpty())
		{
			// With no type, a sender id of 7 and avail_to 0 gives GIVEN, and a nonzero avail_to
			// gives BORROW. A zero sender with nonzero avail_to gives RENT. Any other case is LENT
			// only if availability starts in the future, and otherwise stays BUYING.
			if(availTo == 0 && fromUserId > 0)
				bookState = BookState.BOOK_GIVEN;
			else if(availTo != 0 && fromUserId > 0)
				bookState = BookState.BOOK_BORROW;
			else if(availTo != 0 && fromUserId == 0)
				bookState = BookState.BOOK_RENT;
			else
			{
				Date current = new Date();
				if(availFrom > current.getTime())
					bookState = BookState.BOOK_LENT;
			}
		}
		else
		{
			if(type.equals("G") || type.equals("A") || type.equals("I"))
				bookState = BookState.BOOK_GIVEN;
			else if(type.equals("L"))
				bookState = BookState.BOOK_BORROW;
			else if(type.equals("R"))
				bookState = BookState.BOOK_RENT;
			else if(type.equals("P"))
				bookState = BookState.BOOK_SUBSCRIPTION;
			else
			{
				Date current = new Date();
				if(availFrom > current.getTime())
					bookState = BookState.BOOK_LENT;
			}
		}
	}
	
	public String getShareUrl()
	{
		// An empty url falls back to the site URL.
		return url.isEmpty() ? AppManager.getInstance().getSiteUrl()
				: url;
	}
	
	public void setDownloaded(boolean downloaded)
	{
		this.downloaded = downloaded;
	}
	
	public boolean isDownloaded()
	{
		return downloaded;
	}

	public String getProcessUrl() {
		return processUrl;
	}

	public String getImage() {
		return image;
	}
	
	public void setImage(String image)
	{
		this.image = image;
		try {
			// A null image is passed on as "", which fails to parse, so processUrl becomes "".
			processUrl = processUrl(this.image == null ? "" : new String(this.image.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public String getCurrentRevision()
	{
		return currentRevision;
	}
	
	public void setCurrentRevision(String new_revision)
	{
		currentRevision = new_revision;
	}
	
	public boolean hasNewRevision() {
		// currentRevision starts equal to revision, so this is true only after setCurrentRevision
		// stores a different, non-empty value, compared ignoring case.
		return !currentRevision.isEmpty() && !currentRevision.equalsIgnoreCase(revision);
	}

	public String getName() {
		return name;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getId() {
		return id;
	}
	
	public String getRevision() {
		return revision;
	}

	public String getFixedUrl() {
		// This falls back to recomputing from the image only when the cached value is empty.
		return TextUtils.isEmpty(processUrl) ? processUrl(getImage()) : processUrl;
	}
	
	// Rebuilds the URL as http with a percent-encoded path; returns "" if it can't be parsed
	public static String processUrl(String originalUrl) 
	{
		String processedUrl = "";
		try
		{
			final String url = originalUrl == null ? "" : originalUrl;
			// Only host and path are kept, so any port, query or fragment is dropped.
			URL aURL = new URL(url);
			processedUrl = "http://" + aURL.getHost()
					+ URLEncoder.encode(aURL.getPath(), "UTF-8");
			processedUrl = processedUrl.replace("%2F", "/");
			processedUrl = processedUrl.replace("%2520", "%20");
			processedUrl = processedUrl.replace("+", "%20");
		}
		catch(Exception ex)
		{

		}
		
		return processedUrl;
	}

	public void setName(String name) {
		this.name = name;		
	}

	public long getAvailFrom() {
		return availFrom;
	}

	public long getAvailTo() {
		return availTo;
	}

	public String getMessage() {
		return message;
	}

	public String getFromUser() {
		return fromUser;
	}

	public boolean isExpired()
	{
		if(getBookState() == BookState.BOOK_BORROW
		|| getBookState() == BookState.BOOK_RENT
		|| getBookState() == BookState.BOOK_SUBSCRIPTION)
		{
			Date current = new Date();
			// A borrow, rent or subscription with avail_to 0 counts as expired at once.
			if(getAvailTo() < current.getTime())
				return true;
		}
		return false;
	}
	
	public long getLast_read() {
		return last_read;
	}

	public void setLast_read(long value)
	{
		last_read = value;
	}
	
	public boolean isLending() {
		// LENT is set only when the start was in the future at construction, and this re-check
		// turns false once that moment passes.
		return getBookState() == BookState.BOOK_LENT
				&& availFrom > ((new Date()).getTime());
	}
	
	public boolean hasLetter() {
		return getBookState() != BookState.BOOK_BUYING;
	}
	
	public BookState getBookState() {
		return bookState;
	}
	
	public float getLastPercent()
	{
		return lastPercent;
	}
	
	public void setLastPercent(float lastPercent)
	{
		this.lastPercent = lastPercent;
	}

	public boolean isDeletedAndNotDownloaded() {
		// Only a flag of exactly 1 counts, and a downloaded copy never reports as deleted.
		return (!isDownloaded() ? (deleted == 1) : false);
	}
	
	public boolean isBuying() {
		// RENT and SUBSCRIPTION are the only states excluded.
		return getBookState() == BookState.BOOK_BUYING
				|| getBookState() == BookState.BOOK_GIVEN
				|| getBookState() == BookState.BOOK_BORROW
				|| getBookState() == BookState.BOOK_LENT;
	}
	
	public boolean isSubscription() {
		return getBookState() == BookState.BOOK_SUBSCRIPTION;		
	}

	public boolean isRent() {
		return getBookState() == BookState.BOOK_RENT;
	}

	public boolean canDownload() {
		return !isExpired();
	}
}
