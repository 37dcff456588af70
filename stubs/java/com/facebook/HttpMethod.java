/*
 * Stand-in for HttpMethod of the Facebook SDK, written from this project's calls (not the SDK's
 * code).
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
