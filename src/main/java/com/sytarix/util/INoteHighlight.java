package com.sytarix.util;

/**
 * What the note/highlight list shows of a Note or a Highlight.
 */
public interface INoteHighlight {

	String getHighlightText();

	String getInputContent();

	int getViewPage();

	boolean isValidPage();

	String getspineIdRef();

	String getId();

	String getHlType();
}
