/*
 * Facebook version of the share screen: the left button closes it and the right one posts the
 * comment. With an open active session the post goes out at once. Otherwise a login is started,
 * and the post follows once its callback reports an open session. onActivityResult hands results
 * to the active session so that the login flow can finish.
 */
package com.sytarix.komo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Posts the comment with a link to the book on the user's Facebook wall, logging in first when
 * no Facebook session is open.
 */
public class ShareFacebookActivity extends ShareActivity {

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == btnLeft.getId()) {
			finish();
		} else if (v.getId() == btnRight.getId()) {
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				postToWall(session);
			} else {
				// A state that is neither open nor carries an exception is ignored without any
				// message.
				Session.openActiveSession(this, true, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened())
							postToWall(session);
						else if (exception != null)
							showMessage(getResources().getString(R.string.error_share_book_info));
					}
				});
			}
		}
	}

	private void postToWall(Session session) {
		Bundle params = new Bundle();
		params.putString("message", edtComment.getText().toString());
		params.putString("link", epub.getShareUrl());
		params.putString("name", epub.getName());
		params.putString("picture", epub.getFixedUrl());
		showSpinner();
		// Posts to the member's feed. The spinner stays up until onCompleted, which closes the
		// screen only on success and keeps the text for another try on error.
		new Request(session, "me/feed", params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				dismissSpinner();
				if (response.getError() == null) {
					Toast.makeText(getApplicationContext(), R.string.share_done, Toast.LENGTH_LONG).show();
					finish();
				} else {
					showMessage(getResources().getString(R.string.error_share_book_info));
				}
			}
		}).executeAsync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(this, requestCode, resultCode, data);
	}
}
