package com.sytarix.util;

import android.support.v7.view.menu.MenuBuilder;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * An action mode that shows nothing, handed back to the web view in place of the system's text
 * selection bar, since the reader shows its own menu.
 */
public class WebViewCustomActionModeCallback extends ActionMode {

	private final MyWebView webView;
	private Menu menu;

	private WebViewCustomActionModeCallback(MyWebView webView) {
		this.webView = webView;
	}

	public static ActionMode getNoneActionMode(MyWebView webView) {
		return new WebViewCustomActionModeCallback(webView);
	}

	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void setTitle(int resId) {
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
	}

	@Override
	public void setSubtitle(int resId) {
	}

	@Override
	public void setCustomView(View view) {
	}

	@Override
	public void invalidate() {
	}

	@Override
	public void finish() {
	}

	@Override
	public Menu getMenu() {
		if (menu == null) {
			menu = new MenuBuilder(webView.getContext());
		}
		return menu;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return new MenuInflater(webView.getContext());
	}
}
