/*
 * Stand-in for GoogleSignInApi of Google Play services, written from this project's calls (not
 * the library's code).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
	/** The intent to start for result to let the user sign in. */
	Intent getSignInIntent(GoogleApiClient client);

	/** Reads the result of that activity. */
	GoogleSignInResult getSignInResultFromIntent(Intent data);
}
