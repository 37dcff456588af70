/*
 * Stand-in for Session of the Facebook SDK, written from this project's calls (not the SDK's
 * code). Opening a session with the login screen allowed starts the SDK's login activity for a
 * result (request code DEFAULT_AUTHORIZE_ACTIVITY_CODE), as the SDK does; the session opens when
 * that screen answers RESULT_OK (handed back through onActivityResult) and the callback is told.
 * That activity is not on this machine, so outside a test nobody answers. Without the login screen
 * opening fails at once.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session active;
	private final StatusCallback callback;
	private boolean opened;

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	/** The session last opened or being opened, or null. */
	public static Session getActiveSession() {
		return active;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session(callback);
		active = session;
		if (allowLoginUI) {
			activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.LoginActivity"),
					DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		} else if (callback != null) {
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
		return opened;
	}

	/** Takes the login activity's result: RESULT_OK opens the session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE)
			return false;
		opened = resultCode == Activity.RESULT_OK;
		if (callback != null)
			callback.call(this, opened ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED,
					opened ? null : new Exception("Facebook login was cancelled"));
		return true;
	}
}
