package com.sytarix.util.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;

/**
 * Helper around a GoogleApiClient for Google+ sign in and sharing.
 */
public class GooglePlusKit implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private boolean mDebugLog = false;
	private boolean mDisposed = false;
	private String mDebugTag = "GooglePlus";

	private Context mContext;
	private GoogleApiClient mGoogleApiClient;
	private static final String SAVED_PROGRESS = "sign_in_progress";
	private static final int RC_SIGN_IN = 4002;

	/**
	 * Create an empty kit.
	 */
	public GooglePlusKit() {
	}

	/**
	 * Create a GooglePlus kit with the given context.
	 */
	public GooglePlusKit(Context ctx) {
		mContext = ctx;

		mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API, Plus.PlusOptions.builder().build()).addScope(Plus.SCOPE_PLUS_LOGIN).build();
		logDebug("GooglePlusKit helper created.");
	}

	/**
	 * Enables or disables debug logging.
	 */
	public void enableDebugLogging(boolean enabled) {
		checkNotDisposed();
		mDebugLog = enabled;
	}

	/**
	 * Disposes the kit.
	 */
	public void dispose() {
		logDebug("Disposing.");
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		mDisposed = true;
		mContext = null;
	}

	// ============================== Connect ============================================
	public interface gkOnConnectionFinishedListener {
		void onConnectionFinished(ConnectionResult result);
	}

	private gkOnConnectionFinishedListener connectionListener = null;

	public void startConnecting(gkOnConnectionFinishedListener listener) {
		connectionListener = listener;
		if (mGoogleApiClient.isConnected()) {
			ConnectionResult result = new ConnectionResult(ConnectionResult.SUCCESS, null);
			connectionListener.onConnectionFinished(result);
		}
		else {
			mGoogleApiClient.connect();
		}
	}

	public void saveProgress(Bundle outState) {
	}

	public void restoreProgress(Bundle outState) {
	}

	//==================  Startup Steps ============================= //
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	public void shareContentUrl(Activity activity, String url, String text) {
		Intent shareIntent = new PlusShare.Builder(mContext).setType("text/plain").setText(text).setContentUrl(Uri.parse(url)).getIntent();
		logDebug("shareContentUrl:" + url);
		activity.startActivityForResult(shareIntent, 0);
	}

	// ============== Helper methods ===========

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}

	void logError(String msg) {
		if (mDebugLog) {
			Log.e(mDebugTag, " error: " + msg);
		}
	}

	void logWarn(String msg) {
		if (mDebugLog) {
			Log.w(mDebugTag, " warning: " + msg);
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("GoogleKit was disposed of, so it cannot be used.");
		}
	}

	//============================== Connections and Authorizations =================================== //

	/* onConnectionFailed (from GoogleApiClient.OnConnectionFailedListener)
	 * Called by the framework if there was no connection available to service
  	 * the request to connect to Google Play services.*/
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		logDebug("onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
		if (connectionListener != null) {
			connectionListener.onConnectionFinished(result);
		}
	}

	/* onConnected (from GoogleApiClient.ConnectionCallbacks)
	 * Called once the client has successfully connected to Google Play services */
	@Override
	public void onConnected(Bundle connectionHint) {
		logDebug("onConnected");
		if (connectionListener != null) {
			ConnectionResult result = new ConnectionResult(ConnectionResult.SUCCESS, null);
			connectionListener.onConnectionFinished(result);
		}
	}

	/* onConnectionSuspended (from GoogleApiClient.ConnectionCallbacks)
 	* Called if the connection to Google Play services is suspended; connect is called again.*/
	@Override
	public void onConnectionSuspended(int cause) {
		mGoogleApiClient.connect();
		// try to reconnect -> onConnected will be called on connect
	}

	public void signIn(Activity activity, ConnectionResult result) {
		if (result.getResolution() != null) {
			try {
				checkNotDisposed();
				activity.startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
			}
			catch (Exception e) {
				logDebug("Sign in intent could not be sent: " + e.getLocalizedMessage());
				mGoogleApiClient.connect();
			}
		}
		else {
			if (connectionListener != null) {
				connectionListener.onConnectionFinished(result);
			}
		}
	}
}
