/*
 * Base screen for sharing a book. onCreate resolves the book from the "epubId" extra, first
 * through the book manager's selection and then through the offline list. It then wires both
 * buttons to this activity, fills the comment box and the book name, and loads the cover in the
 * background. Subclasses handle the two buttons by overriding onClick after calling this one, and
 * may override downloadImageTaskComplete to use the cover.
 */
package com.sytarix.komo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarix.book.BookDetail;
import com.sytarix.book.BookManager;
import com.sytarix.util.DownloadImageTask;

import java.util.ArrayList;

/**
 * The screen where the user writes a comment about a book and posts it to a social network.
 * Extras: "epubId" (the book) and "sharedtext" (text put into the comment box).
 */
public abstract class ShareActivity extends BaseActivity implements View.OnClickListener {

	protected Button btnLeft;
	protected Button btnRight;
	protected TextView txtWordCount;
	protected EditText edtComment;
	protected WebView twitterWebview;
	protected BookDetail epub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		String epubId = getIntent().getStringExtra("epubId");
		epub = BookManager.getInstance().getSelectEpub(epubId);
		// Runs only when the manager has no such book and an id was given: it scans the offline
		// list and takes the first book whose id matches.
		if (epub == null && epubId != null) {
			ArrayList<BookDetail> lstOffline = BookManager.getListBookOffline(this);
			for (int i = 0; lstOffline != null && i < lstOffline.size(); i++) {
				if (lstOffline.get(i).getId().equals(epubId)) {
					epub = lstOffline.get(i);
					break;
				}
			}
		}
		// finish() does not end onCreate, so the view setup below still runs and later steps test
		// epub again.
		if (epub == null) {
			finish();
		}

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);
		txtWordCount = (TextView) findViewById(R.id.txtWordCount);
		edtComment = (EditText) findViewById(R.id.edtComment);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);

		String sharedText = getIntent().getStringExtra("sharedtext");
		if (!TextUtils.isEmpty(sharedText))
			edtComment.setText(sharedText);

		if (epub != null) {
			((TextView) findViewById(R.id.txtBookName)).setText(epub.getName());
			new DownloadImageTask((ImageView) findViewById(R.id.imgCover), this,
					getResources().getDrawable(R.drawable.store_cover_default), false) {
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					super.onPostExecute(bitmap);
					// The hook is skipped for a missing bitmap or a closing screen, so a subclass
					// only ever receives a non-null cover while the screen is still live.
					if (bitmap != null && !isFinishing())
						downloadImageTaskComplete(bitmap);
				}
			}.execute(epub.getFixedUrl());
		}
	}

	/**
	 * Called with the book cover once it has been downloaded.
	 */
	protected void downloadImageTaskComplete(Bitmap bitmap) {
	}

	@Override
	public void onClick(View v) {
		hideKeyboard(edtComment);
	}
}
