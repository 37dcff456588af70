/*
 * Stand-in for Request of the Facebook SDK, written from this project's calls (not the SDK's
 * code). The Graph API is never reached from this machine: a request needs an opened session,
 * which cannot exist here, so it always ends with an error response.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.callback = callback;
	}

	/** Tells the callback the outcome on the main thread. */
	public void executeAsync() {
		if (callback == null)
			return;
		final String message = session != null && session.isOpened() ? "Graph API is not reachable" : "Session is not open";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new Response(new FacebookRequestError(message)));
			}
		});
	}
}
