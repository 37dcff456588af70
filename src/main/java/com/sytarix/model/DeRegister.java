package com.sytarix.model;

import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.util.Handler;

/**
 * Deactivates one device of the member (used to log out this device).
 */
public class DeRegister {
	private String memberId;
	private String deviceId;

	public DeRegister(String memberId, String deviceId) {
		this.memberId = memberId;
		this.deviceId = deviceId;
	}

	/**
	 * Never null. A failed request gives error_code "-1" and an empty message.
	 */
	public APIResultObj doDeRegister() {
		APIResultObj result = new APIResultObj();
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_DEREGISTER));
		handler.addNameValuePair("member_id", memberId);
		handler.addNameValuePair("device_id", deviceId);
		if (handler.execute()) {
			result.error_code = handler.getValue("error_code");
			result.error_message = handler.getValue("error_message");
		} else {
			result.error_code = "-1";
		}
		return result;
	}
}
