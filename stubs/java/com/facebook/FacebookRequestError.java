/*
 * Stand-in for FacebookRequestError of the Facebook SDK, written from this project's calls (not
 * the SDK's code).
 */
package com.facebook;

public final class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
