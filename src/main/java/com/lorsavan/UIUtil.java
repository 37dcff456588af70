/*
 * Shows a list of ActionItems as a popup menu anchored to a view, or as a dialog list when no
 * anchor is given or the device predates Honeycomb; choosing an entry runs that item on the data.
 * Also hides or shows the soft keyboard, optionally setting the window's soft input mode first.
 */
package com.lorsavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.List;

public class UIUtil {

	public static <T> void showActions(final Context context, View anchorView, T data, final List<ActionItem<T>> actionItems) {
		if (anchorView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Names are copied in list order, so the clicked position indexes actionItems
			// directly.
			CharSequence[] items = new CharSequence[actionItems.size()];
			for (int i = 0; i < actionItems.size(); i++) {
				items[i] = actionItems.get(i).getName();
			}
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					actionItems.get(pos).run(data);
				}
			});
			AlertDialog dialog = builder.create();
			// The context must be an Activity here because of this cast.
			dialog.setOwnerActivity((Activity) context);
			dialog.show();
		} else {
			showPopupActions(context, anchorView, data, actionItems);
		}
	}

	private static <T> void showPopupActions(final Context mcontext, View v, final T data, List<ActionItem<T>> actions) {
		PopupMenu popup = new PopupMenu(mcontext, v);
		Menu menu = popup.getMenu();
		for (final ActionItem<T> actionItem : actions) {
			// Items are added in list order; an item without a set icon passes resource id 0.
			MenuItem menuItem = menu.add(actionItem.getName());
			menuItem.setIcon(actionItem.getResourceId());
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					actionItem.run(data);
					// Returning true marks the click as handled.
					return true;
				}
			});
		}
		popup.show();
	}

	public static void hideSoftKeyboard(View view) {
		hideSoftKeyboard(null, view);
	}

	/**
	 * Hides the soft keyboard
	 */
	public static void hideSoftKeyboard(Window wd, View view) {
		if (wd != null) {
			// Pan mode lets the window shift rather than resize while the keyboard goes away.
			wd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		// Uses the view's window token to tell the input method which window to hide the keyboard
		// from.
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(EditText mEditText) {
		showKeyboard(null, mEditText);
	}

	/**
	 * Shows the soft keyboard
	 */
	public static void showKeyboard(Window wd, EditText mEditText) {
		if (wd != null) {
			wd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		// Clearing then requesting focus makes the field regain focus even if it already had it,
		// before the keyboard is asked for.
		mEditText.clearFocus();
		mEditText.requestFocus();
		// The field's context must be an Activity for this cast.
		InputMethodManager imm = (InputMethodManager) ((Activity) mEditText.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}

}
