/*
 * Outcomes of the account checks; INTERNET_ERROR_RUN_AS_OFFLINE also covers unmatched server
 * answers.
 */
package com.sytarix.model;

public enum AccountInfoResult {
	ACCOUNT_STATUS_OK,
	ACCOUNT_STATUS_DEVICE_DEACTIVATED,
	ACCOUNT_STATUS_DEVICE_NOT_EXISTS,
	ACCOUNT_LOCKED,
	ACCOUNT_STATUS_USERNAME_WRONG,
	ACCOUNT_STATUS_PASSWORD_WRONG,
	INTERNET_ERROR_RUN_AS_OFFLINE;
}
