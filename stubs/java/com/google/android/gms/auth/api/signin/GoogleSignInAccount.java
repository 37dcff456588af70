/*
 * Stand-in for GoogleSignInAccount of Google Play services, written from this project's calls
 * (not the library's code). No account is ever signed in here, so none is made.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
	private GoogleSignInAccount() {
	}
}
