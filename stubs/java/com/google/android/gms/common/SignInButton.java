/*
 * Stand-in for SignInButton of Google Play services, written from this project's calls (not the
 * library's code): a plain button.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TextUtils.isEmpty(getText()))
			setText("Sign in with Google");
	}

	/** The button looks the same whatever the scopes. */
	public void setScopes(Scope[] scopes) {
	}
}
