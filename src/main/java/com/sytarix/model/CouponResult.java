package com.sytarix.model;

/**
 * Reply of a coupon top-up: the amount added and the new balance.
 */
public class CouponResult extends APIResultObj {
	private String trans_balance = "";
	private String total_balance = "";

	public String getTrans_balance() {
		return trans_balance;
	}

	public String getTotal_balance() {
		return total_balance;
	}

	void setBalances(String trans, String total) {
		trans_balance = trans;
		total_balance = total;
	}
}
