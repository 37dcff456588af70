package com.sytarix.model;

import android.os.Build;

import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.komo.R;
import com.sytarix.util.Handler;

/**
 * Signs a member in. On success the handler keeps the reply, from which the caller reads
 * username, password (both encoded by the server), member_id and private_key.
 */
public class Login {
	public Handler handler;

	private String email;
	private String password;
	private String deviceId;

	public Login(String email, String password, String deviceId) {
		this.email = email;
		this.password = password;
		this.deviceId = deviceId;
	}

	/**
	 * Returns "" when error_code is "0", otherwise the server's error_message, or the connection
	 * error text when the request fails or the message is empty.
	 */
	public String doLogin() {
		handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_LOGIN));
		handler.addNameValuePair("email", email);
		handler.addNameValuePair("password", password);
		handler.addNameValuePair("device_id", deviceId);
		handler.addNameValuePair("device_os", "Android");
		handler.addNameValuePair("device_ver", Build.VERSION.RELEASE);
		handler.addNameValuePair("device_name", Build.MODEL);
		if (handler.execute()) {
			if ("0".equals(handler.getValue("error_code"))) {
				return "";
			}
			if (!handler.getValue("error_message").isEmpty()) {
				return handler.getValue("error_message");
			}
		}
		return AppManager.getInstance().getApplicationContext().getString(R.string.connect_error);
	}
}
