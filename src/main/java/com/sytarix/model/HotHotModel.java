package com.sytarix.model;


import com.sytarix.book.AppManager;
import com.sytarix.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One news item of the hot-hot list. banner is the image address; banner_url, app_type and
 * app_data tell what a tap on the banner opens in the store.
 */
public class HotHotModel {
	private static final String PREF_READ_HOTHOT = "read_hothot_ids";

	private String id;
	private String title;
	private String content;
	private String banner;
	private String banner_url;
	private String app_type;
	private String app_data;

	public HotHotModel(JSONObject obj) {
		id = obj.optString("id");
		title = obj.optString("title");
		content = obj.optString("content");
		banner = obj.optString("banner");
		banner_url = obj.optString("banner_url");
		app_type = obj.optString("app_type");
		app_data = obj.optString("app_data");
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getBanner() {
		return banner;
	}

	public String getBanner_url() {
		return banner_url;
	}

	public String getAppType() {
		return app_type;
	}

	public String getAppData() {
		return app_data;
	}

	/**
	 * Counts the items not seen yet. With markAsRead, every item in the list is remembered as
	 * seen first, so the count is then 0. A null list counts 0.
	 */
	public static int GetNewHothotNumber(List<HotHotModel> items, boolean markAsRead) {
		if (items == null) return 0;
		List<String> ids = new ArrayList<String>();
		for (HotHotModel item : items) {
			ids.add(item.id);
		}
		return Common.countUnseen(AppManager.getInstance().getApplicationContext(), PREF_READ_HOTHOT, ids, markAsRead);
	}
}
