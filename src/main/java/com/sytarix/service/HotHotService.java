/*
 * Posts a search key to the URL_HOTHOT endpoint and turns the response's "news_hot" array into
 * HotHotModel objects. The Handler is created once in the constructor and reused, so each execute
 * call adds another search_key pair to the same instance.
 */
package com.sytarix.service;

import android.text.TextUtils;

import com.sytarix.book.AppManager;
import com.sytarix.model.HotHotModel;
import com.sytarix.util.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotHotService {

	private Handler handler = null;

	public HotHotService() {
		super();
		handler = new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.URL_HOTHOT));
		
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Returns null when the request fails. It returns an empty list when the response text is
	 * empty or has no "news_hot" array. An entry whose parsing throws is skipped while the rest
	 * are still added.
	 */
	public List<HotHotModel> execute(String search_key) {
		List<HotHotModel> result = null;
		handler.addNameValuePair("search_key", search_key);
		if (handler.execute()) {
			result = new ArrayList<HotHotModel>();
			String strVal = handler.getValue("");
			if (!TextUtils.isEmpty(strVal)) {
				JSONArray arr = handler.getJsonArray("news_hot");
				if (arr != null) {
					JSONObject jsonobj = null;
					for (int i = 0; i < arr.length(); i++) {
						try {
							jsonobj = arr.getJSONObject(i);
							result.add(new HotHotModel(jsonobj));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
		return result;
	}

}
