/*
 * Stand-in for Response of the Facebook SDK, written from this project's calls (not the SDK's
 * code).
 */
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	/** The error, or null when the request succeeded. */
	public FacebookRequestError getError() {
		return error;
	}
}
