package com.sytarix.model;

import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.util.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A device registered to the member. status is "A" (active) or "D" (deactivated).
 */
public class DeviceModel {
	public String id = "";
	public String name = "";
	public String os = "";
	public String os_ver = "";
	public String app_ver = "";
	public String register_date = "";
	public String status = "";

	/**
	 * Returns null when the request fails or error_code is not "0", else the devices of "data".
	 */
	public static ArrayList<DeviceModel> getListDevice() {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_DEVICE_LIST));
		handler.addNameValuePair("member_id", SessionInfo.memberid);
		if (!handler.execute() || !"0".equals(handler.getValue("error_code"))) {
			return null;
		}
		ArrayList<DeviceModel> result = new ArrayList<DeviceModel>();
		JSONArray arr = handler.getJsonArray("data");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject obj = arr.optJSONObject(i);
			if (obj == null) continue;
			DeviceModel item = new DeviceModel();
			item.id = obj.optString("id");
			item.name = obj.optString("name");
			item.os = obj.optString("os");
			item.os_ver = obj.optString("os_ver");
			item.app_ver = obj.optString("app_ver");
			item.register_date = obj.optString("register_date");
			item.status = obj.optString("status");
			result.add(item);
		}
		return result;
	}

	/**
	 * Deactivates this device when it is active, else activates it again. The status field is
	 * left to the caller. True when error_code is "0".
	 */
	public boolean deregisterDevice(String memberId) {
		if ("A".equals(status)) {
			return new DeRegister(memberId, id).doDeRegister().error_code.equals("0");
		}
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_DEVICE_ACTIVE));
		handler.addNameValuePair("member_id", memberId);
		handler.addNameValuePair("device_id", id);
		return handler.execute() && "0".equals(handler.getValue("error_code"));
	}
}
