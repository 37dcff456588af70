/*
 * Stand-in for GoogleSignInOptions of Google Play services, written from this project's calls
 * (not the library's code): the scopes a sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
	/** Asks for the user's identity only. */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Scope[]{new Scope("openid")});

	private final Scope[] scopes;

	private GoogleSignInOptions(Scope[] scopes) {
		this.scopes = scopes;
	}

	public Scope[] getScopeArray() {
		return scopes.clone();
	}

	public static final class Builder {
		private final Set<Scope> scopes = new LinkedHashSet<>();

		public Builder(GoogleSignInOptions base) {
			for (Scope scope : base.scopes)
				scopes.add(scope);
		}

		public Builder requestEmail() {
			scopes.add(new Scope("email"));
			return this;
		}

		public Builder requestProfile() {
			scopes.add(new Scope("profile"));
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes.toArray(new Scope[0]));
		}
	}
}
