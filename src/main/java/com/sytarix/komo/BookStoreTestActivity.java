/*
 * Shows the test variant of the book store layout and nothing else: no views are bound and no data
 * is loaded.
 */
package com.sytarix.komo;

import android.annotation.SuppressLint;
import android.os.Bundle;

@SuppressLint("NewApi")
public class BookStoreTestActivity extends BaseAppCompatActivity{
	public BookStoreTestActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_store_layout_main_test);

	}
}
