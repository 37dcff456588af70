/*
 * Stand-in for LoginButton of the Facebook SDK, written from this project's calls (not the SDK's
 * code). Logging in cannot happen on this machine: a tap reports that there is no user (null).
 */
package com.facebook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.model.GraphUser;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		/** user: the logged-in user, or null when there is none. */
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TextUtils.isEmpty(getText()))
			setText("Log in with Facebook");
	}

	/** The permissions a login would ask for; with no login they go unused. */
	public void setReadPermissions(String... permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	@Override
	public boolean performClick() {
		if (userInfoChangedCallback != null)
			userInfoChangedCallback.onUserInfoFetched(null);
		return super.performClick();
	}
}
