/*
 * A PopupWindow that carries a highlight id, a colour type string, a PopupType of CREATENEW or
 * UPDATE, and an updatingNote flag that starts false. The class adds no behaviour of its own; its
 * users set and read these fields.
 */
package com.sytarix.util;

import android.view.View;
import android.widget.PopupWindow;

public class PNCPopupWindow extends PopupWindow {

	private String hlColorType;
	public String hlId;
	public PopupType type;
	private View popUpView;

	public String getHlColorType() {
		return hlColorType;
	}

	public void setHlColorType(String hlType) {
		hlColorType = hlType;
	}

	public enum PopupType {
		CREATENEW, UPDATE
	}

	public Boolean updatingNote;

	public PNCPopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
		popUpView = contentView;
		updatingNote = false;
	}

}
