package com.sytarix.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Action mode callback for text selection in the reader's web view: it shows no system menu
 * and leaves the selection mode when the action mode ends.
 */
public class WebViewSelectionCallback implements ActionMode.Callback {

	private final MyWebView webView;

	private WebViewSelectionCallback(MyWebView webView) {
		this.webView = webView;
	}

	public static WebViewSelectionCallback getInstane(MyWebView webView) {
		return new WebViewSelectionCallback(webView);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		menu.clear();
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		webView.endSelectionMode();
	}
}
