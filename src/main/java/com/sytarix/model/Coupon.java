/*
 * Sends the coupon code with the member id to the coupon endpoint and wraps the reply in a
 * CouponResult.
 */
package com.sytarix.model;

import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.komo.R;
import com.sytarix.util.Handler;

/**
 * Redeems a coupon code for balance.
 */
public class Coupon {
	private String couponCode;
	private String memberId;

	public Coupon(String couponCode, String memberId) {
		this.couponCode = couponCode;
		this.memberId = memberId;
	}

	/**
	 * Never null. A failed request gives error_code "-1" with the connection error text.
	 */
	public CouponResult apply_coupon() {
		CouponResult result = new CouponResult();
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_COUPON));
		handler.addNameValuePair("member_id", memberId);
		handler.addNameValuePair("coupon_code", couponCode);
		// When the request completes, the server's codes and both balances are copied as given, so
		// a refusal by the server also lands here with its own error_code.
		if (handler.execute()) {
			result.error_code = handler.getValue("error_code");
			result.error_message = handler.getValue("error_message");
			result.setBalances(handler.getValue("trans_balance"), handler.getValue("total_balance"));
		} else {
			// "-1" marks a local connection failure, and both balances stay empty strings.
			result.error_code = "-1";
			result.error_message = AppManager.getInstance().getApplicationContext().getString(R.string.connect_error);
		}
		return result;
	}
}
