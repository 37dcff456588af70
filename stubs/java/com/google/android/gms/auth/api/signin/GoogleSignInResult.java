/*
 * Stand-in for GoogleSignInResult of Google Play services, written from this project's calls (not
 * the library's code).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
	private final GoogleSignInAccount account;

	public GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	/** The signed-in account, or null. */
	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
