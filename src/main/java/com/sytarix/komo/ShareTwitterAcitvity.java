/*
 * Shares a book link and an optional comment to Twitter, signing the user in through an OAuth page
 * in an embedded WebView when no login is stored. The right button starts TwitterAuthTask when not
 * logged in, and that task loads the authentication URL. When the WebView reaches the callback
 * URL, its verifier goes to TwitterAccessTokenTask; with a stored login, the same task runs
 * instead with an empty verifier. A non-null user name from that task starts
 * TwitterUpdateStatusTask, which posts the status with the cover image cached by
 * downloadImageTaskComplete. Tokens and the logged-in flag live in the default shared preferences.
 */
package com.sytarix.komo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sytarix.util.Common;
import com.sytarix.util.TwitterUtil;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ShareTwitterAcitvity extends ShareActivity {

	/**
	 * Preference keys shared by cachedStatus, getCachedStatus and onCreate; the token pair is
	 * rebuilt into an AccessToken when a stored login is reused.
	 */
	public static String PREFERENCE_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
	public static String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
	public static String PREFERENCE_TWITTER_IS_LOGGED_IN = "TWITTER_IS_LOGGED_IN";

	/**
	 * Query parameter read from the callback URL to get the OAuth verifier.
	 */
	public static String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	/**
	 * Read from preferences in onCreate and set true once a user name is fetched; onClick uses it
	 * to choose between the sign-in flow and the stored-token flow.
	 */
	private boolean isLogin;
	/**
	 * Path of the cover image saved in downloadImageTaskComplete; the status update attaches it
	 * when non-null and onDestroy deletes it.
	 */
	private String cachedIconPath;
	private View twitterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		isLogin = preference.getBoolean(PREFERENCE_TWITTER_IS_LOGGED_IN, false);
		// With a stored login the left button becomes a logout button, handled in onClick.
		if (isLogin)
			btnLeft.setText(R.string.logout_twitter);
		txtWordCount.setVisibility(View.VISIBLE);
		twitterView = findViewById(R.id.layoutTwitter);
		twitterWebview = (WebView) findViewById(R.id.twitter_webview);
		twitterWebview.getSettings().setSaveFormData(false);
		// Intercepts navigation to the callback URL so the page never loads it and returns true.
		// The verifier, which is null if the parameter is absent, goes to the access-token task;
		// any other URL returns false and loads normally.
		twitterWebview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if ((url != null) && url.startsWith(Common.TWITTER_CALLBACK_URL)) {
					// Parse oauth verifier
					Uri uri = Uri.parse(url);
					String verifier = uri.getQueryParameter(URL_PARAMETER_TWITTER_OAUTH_VERIFIER);
					new TwitterAccessTokenTask().execute(verifier);
					return true;
				}
				return false;
			}
		});
		edtComment.setLines(4);
		edtComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validateTextChange(true);
			}
		});

		// Runs once without a toast so the remaining-character count appears, or so the activity
		// closes at once when the link alone is too long.
		validateTextChange(false);
		KOMOApplication.sendViewTrack("com.sytarix.komo.ShareTwitterActivity", getApplication());
	}

	/**
	 * Keeps the tweet text, made of link title, newline and comment, within 140 characters. When
	 * the title alone exceeds 140 the activity shows a toast and finishes. Otherwise an over-long
	 * comment is cut to 140 minus the title length minus 2 and the caret moved to its end.
	 * Example: a 60-character title and a 100-character comment give 161 > 140, so the comment is
	 * cut to 78 characters and the counter shows 140 - 2 - 60 - 78 = 0.
	 */
	private void validateTextChange(boolean showMsg) {
		String content = edtComment.getText().toString();
		if (TextUtils.isEmpty(content))
			content = "";
		String linkTitle = epub.getName() + " (" + epub.getShareUrl() + ")";
		content = linkTitle + "\n" + content;

		int TWMaxLength = 140;
		if (linkTitle.length() > TWMaxLength) {
			Toast.makeText(getActivityContext(), "Nội dung sách không thể chia sẻ qua Twitter.", Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (content.length() > TWMaxLength) {
				content = "";
				int remainContentLength = TWMaxLength - linkTitle.length() - 2;
				if (remainContentLength > 0)
					content = edtComment.getText().toString().substring(0, remainContentLength);
				// Setting the text fires the watcher again, so this method runs once more on the
				// cut text.
				edtComment.setText(content);
				edtComment.setSelection(edtComment.getText().length());

				if (showMsg)
					Toast.makeText(getActivityContext(), "Bạn đã nhập quá số ký tự cho phép.", Toast.LENGTH_SHORT).show();
			}
			// Re-read because the field may just have been cut.
			content = edtComment.getText().toString();
			txtWordCount.setText("Số ký tự còn lại: " + (TWMaxLength - 2 - linkTitle.length() - content.length()));
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Exceptions from deleting the cached cover are only logged, so super.onDestroy still
			// runs.
			Common.doDeleteData(cachedIconPath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Logout clears the stored tokens and flag, resets the shared Twitter client and removes
		// all WebView cookies so the next sign-in page starts without the old session, then
		// closes.
		if (v.getId() == btnLeft.getId()) {
			cachedStatus("", "", false);
			TwitterUtil.getInstance().reset();
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			finish();
		} else if (v.getId() == btnRight.getId()) {
			// Without a stored login the user signs in first; with one, the empty verifier sends
			// TwitterAccessTokenTask down its cached-token branch.
			if (!isLogin)
				new TwitterAuthTask().execute();
			else
				new TwitterAccessTokenTask().execute("");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void downloadImageTaskComplete(Bitmap bitmap) {
		super.downloadImageTaskComplete(bitmap);
		// Cache path is the root path plus the last segment of the image URL including its leading
		// slash; for example ".../covers/abc.png" gives root + "/abc.png".
		cachedIconPath = Common.getRootPath() + epub.getImage().substring(epub.getImage().lastIndexOf("/"));
		// The text after the last dot picks PNG for "png" in any letter case and JPEG for
		// everything else.
		String imageType = epub.getImage().substring(epub.getImage().lastIndexOf(".") + 1);
		Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		if (imageType.toLowerCase().equalsIgnoreCase("png"))
			compressFormat = Bitmap.CompressFormat.PNG;
		Common.saveToFile(bitmap, compressFormat, cachedIconPath);
	}

	/**
	 * Fetches a request token off the UI thread and opens its authentication URL in the sign-in
	 * overlay; a null token shows a connection toast instead.
	 */
	class TwitterAuthTask extends AsyncTask<String, String, RequestToken> {
		@Override
		protected RequestToken doInBackground(String... params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSpinner();
				}
			});

			return TwitterUtil.getInstance().getRequestToken();
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissSpinner();
				}
			});
			if (requestToken != null) {
				// Brought to the front and shown so the sign-in page covers the share form.
				twitterView.bringToFront();
				twitterView.setVisibility(View.VISIBLE);
				twitterWebview.loadUrl(requestToken.getAuthenticationURL());
			} else {
				Toast.makeText(getApplicationContext(), "Không thể xác thực thông tin user. Vui lòng kiểm tra lại kết nối.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Resolves the user name for a fresh verifier or for the stored tokens; a null result means no
	 * user could be fetched.
	 */
	class TwitterAccessTokenTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSpinner();
				}
			});

			String id = null;
			Twitter twitter = TwitterUtil.getInstance().getTwitter();
			String verifierTemp = params[0];
			// A non-empty verifier means the web sign-in just finished: it is traded, with the
			// request token held by TwitterUtil, for an access token before the user lookup.
			if (!TextUtils.isEmpty(verifierTemp)) {
				RequestToken requestToken = TwitterUtil.getInstance().getRequestToken();
				try {
					// Get the access token
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifierTemp);
					// Stored before showUser, so the tokens and flag persist even when the user
					// lookup then throws.
					cachedStatus(accessToken.getToken(), accessToken.getTokenSecret(), true);
					User user = twitter.showUser(accessToken.getUserId());
					if (user != null)
						id = user.getName();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String access_token = getCachedStatus(PREFERENCE_TWITTER_OAUTH_TOKEN);
				String access_token_secret = getCachedStatus(PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET);
				try {
					// Throws when no token is cached (sign-in declined): no user then.
					AccessToken accessToken = new AccessToken(access_token, access_token_secret);
					// Rebuilds the shared client with the stored tokens before looking up the
					// user.
					TwitterUtil.getInstance().setTwitterFactory(accessToken);
					twitter = TwitterUtil.getInstance().getTwitter();
					User user = twitter.showUser(accessToken.getUserId());
					if (user != null)
						id = user.getName();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return id;
		}

		@Override
		protected void onPostExecute(String result) {
			// Hides the sign-in overlay in both outcomes.
			twitterView.setVisibility(View.GONE);
			if (result != null) {
				isLogin = true;
				// The spinner shown in doInBackground stays up and is dismissed by the update
				// task.
				new TwitterUpdateStatusTask().execute(edtComment.getText().toString());
			} else {
				dismissSpinner();
				// Only a missing connection gets a toast; other failures just dismiss the spinner.
				if (!Common.checkInternetConnection(ShareTwitterAcitvity.this))
					Toast.makeText(ShareTwitterAcitvity.this, R.string.connect_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Posts the link title and comment in the same format validateTextChange counts, with the
	 * cached cover attached. Returns "OK" for a non-null status, "ERROR" for null, or the
	 * exception's message.
	 */
	class TwitterUpdateStatusTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String content = epub.getName() + " (" + epub.getShareUrl() + ")";
				if (!TextUtils.isEmpty(params[0]))
					content = content + "\n" + params[0];
				StatusUpdate statusUpdate = new StatusUpdate(content);

				if (cachedIconPath != null)
				{
					File imgFile = new File(cachedIconPath);
					statusUpdate.setMedia(imgFile);
				}

				twitter4j.Status s = TwitterUtil.getInstance().getTwitter().updateStatus(statusUpdate);
				if (s != null)
					result = "OK";
				else
					result = "ERROR";
			} catch (Exception ex) {
				result = ex.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissSpinner();
				}
			});
			// Any result other than "OK", including an exception message, shows the generic share
			// error and keeps the activity open.
			if (result.equals("OK")) {
				Toast.makeText(getApplicationContext(), "Bạn đã chia sẻ nội dung thành công.", Toast.LENGTH_LONG).show();
				finish();
			} else {
				showMessage(getActivity().getResources().getString(R.string.error_share_book_info));
			}
		}
	}

	/**
	 * Writes all three values in one commit; logout passes empty strings and false.
	 */
	private void cachedStatus(String token, String tokenSecret, boolean logedin) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(PREFERENCE_TWITTER_OAUTH_TOKEN, token);
		editor.putString(PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, tokenSecret);
		editor.putBoolean(PREFERENCE_TWITTER_IS_LOGGED_IN, logedin);
		editor.commit();
	}

	/**
	 * Returns null when the key was never written.
	 */
	private String getCachedStatus(String key) {
		String result = "";
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		result = preference.getString(key, null);
		return result;
	}
}
