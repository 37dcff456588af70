/*
 * Stand-in for Api of Google Play services, written from this project's calls (not the library's
 * code): names one service a GoogleApiClient can be built with; O is the type of its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
