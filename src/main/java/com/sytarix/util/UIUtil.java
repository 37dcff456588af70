package com.sytarix.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * View helpers; the keyboard and action helpers come from com.lorsavan.UIUtil.
 */
public class UIUtil extends com.lorsavan.UIUtil {

	/**
	 * Every view below root (root excluded) whose tag equals tag, in layout order.
	 */
	public static List<View> findViewWithTagRecursively(ViewGroup root, Object tag) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (tag.equals(child.getTag()))
				views.add(child);
			if (child instanceof ViewGroup)
				views.addAll(findViewWithTagRecursively((ViewGroup) child, tag));
		}
		return views;
	}
}
