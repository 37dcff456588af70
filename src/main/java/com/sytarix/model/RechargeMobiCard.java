package com.sytarix.model;

import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.util.Handler;

/**
 * Tops up the member's balance with a mobile phone scratch card.
 */
public class RechargeMobiCard {
	private String provider;
	private String cardCode;
	private String serial;

	public RechargeMobiCard(String provider, String cardCode, String serial) {
		this.provider = provider;
		this.cardCode = cardCode;
		this.serial = serial;
	}

	/**
	 * Never null. A failed request gives error_code "-1" with the connection error text.
	 */
	public APIResultObj execute() {
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_RECHARGE_MOBI_CARD));
		handler.addNameValuePair("member_id", SessionInfo.memberid);
		handler.addNameValuePair("provider", provider);
		handler.addNameValuePair("card_code", cardCode);
		handler.addNameValuePair("serial", serial);
		return RechargeKomoCard.toResult(handler);
	}
}
