/*
 * Sends the new account's details, with the device id and register type, to the register endpoint
 * and turns the reply into a single message string for the caller.
 */
package com.sytarix.model;

import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.komo.R;
import com.sytarix.util.Handler;

/**
 * Creates a new account.
 */
public class Register {
	private String email;
	private String password;
	private String phone;
	private String fullName;
	private String deviceId;
	private String registerType;

	public Register(String email, String password, String phone, String fullName, String deviceId, String registerType) {
		this.email = email;
		this.password = password;
		this.phone = phone;
		this.fullName = fullName;
		this.deviceId = deviceId;
		this.registerType = registerType;
	}

	/**
	 * Returns null on success (error_code "0"); otherwise the server's error_message, or the
	 * connection error text when the request fails or the message is empty.
	 */
	public String doRegister() {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_REGISTER));
		handler.addNameValuePair("email", email);
		handler.addNameValuePair("password", password);
		handler.addNameValuePair("phone", phone);
		handler.addNameValuePair("full_name", fullName);
		handler.addNameValuePair("device_id", deviceId);
		handler.addNameValuePair("register_type", registerType);
		// There are three outcomes: null for error_code "0", and the server's message when it is
		// non-empty. Otherwise the connection error text is returned, both when the request fails
		// and when the server refuses without a message, so a caller cannot tell those two cases
		// apart.
		if (handler.execute()) {
			if ("0".equals(handler.getValue("error_code"))) {
				return null;
			}
			if (!handler.getValue("error_message").isEmpty()) {
				return handler.getValue("error_message");
			}
		}
		return AppManager.getInstance().getApplicationContext().getString(R.string.connect_error);
	}
}
