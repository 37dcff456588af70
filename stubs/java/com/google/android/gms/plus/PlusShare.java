/*
 * Stand-in for PlusShare of Google Play services, written from this project's calls (not the
 * library's code): builds a send intent for the Google+ app carrying the text and the content URL.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
	public static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Context context) {
			intent.setPackage(GOOGLE_PLUS_PACKAGE);
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		/** Kept as Intent.EXTRA_TEXT. */
		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		/** Kept as EXTRA_CONTENT_URL, in text form. */
		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
			return this;
		}

		public Intent getIntent() {
			return new Intent(intent);
		}
	}
}
