/*
 * Stand-in for Session of the Facebook SDK, written from this project's calls (not the SDK's
 * code). Nobody can log in to Facebook on this machine: there is never an active session, and
 * opening one fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session() {
	}

	/** Always null: no session. */
	public static Session getActiveSession() {
		return null;
	}

	/**
	 * Returns a closed session; the callback is then told, on the main thread, that the login
	 * failed.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(session, SessionState.CLOSED_LOGIN_FAILED,
							new Exception("Facebook login is not available"));
				}
			});
		}
		return session;
	}

	public boolean isOpened() {
		return false;
	}

	/** No login activity is ever started, so no result belongs to this session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
