/*
 * Stand-in for SessionState of the Facebook SDK, written from this project's calls (not the SDK's
 * code).
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
