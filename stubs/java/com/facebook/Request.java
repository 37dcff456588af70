/*
 * Stand-in for Request of the Facebook SDK, written from this project's calls (not the SDK's
 * code). The Graph API is never reached from this machine: a request made with an opened session
 * is written to the log (tag "Request": method, graph path and parameters) and, like any other,
 * ends with an error response.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final Callback callback;
	private final String what;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.callback = callback;
		this.what = httpMethod + " " + graphPath + " " + parameters;
	}

	/** Tells the callback the outcome on the main thread. */
	public void executeAsync() {
		if (session != null && session.isOpened())
			Log.d("Request", what);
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
