/*
 * Stand-in for Scope of Google Play services, written from this project's calls (not the
 * library's code): names one OAuth scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
	private final String scopeUri;

	public Scope(String scopeUri) {
		this.scopeUri = scopeUri;
	}

	public String getScopeUri() {
		return scopeUri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri);
	}

	@Override
	public int hashCode() {
		return scopeUri.hashCode();
	}

	@Override
	public String toString() {
		return scopeUri;
	}
}
