package com.sytarix.model;

import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.komo.R;
import com.sytarix.util.Handler;

/**
 * Tops up the member's balance with a prepaid card of the store.
 */
public class RechargeKomoCard {
	private String cardCode;

	public RechargeKomoCard(String cardCode) {
		this.cardCode = cardCode;
	}

	/**
	 * Never null. A failed request gives error_code "-1" with the connection error text.
	 */
	public APIResultObj execute() {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_RECHARGE_KOMO_CARD));
		handler.addNameValuePair("member_id", SessionInfo.memberid);
		handler.addNameValuePair("card_code", cardCode);
		return toResult(handler);
	}

	static APIResultObj toResult(Handler handler) {
		APIResultObj result = new APIResultObj();
		if (handler.execute()) {
			result.error_code = handler.getValue("error_code");
			result.error_message = handler.getValue("error_message");
		} else {
			result.error_code = "-1";
			result.error_message = AppManager.getInstance().getApplicationContext().getString(R.string.connect_error);
		}
		return result;
	}
}
