/*
 * Holds a book's reading position and display settings: chapter index, page within the chapter,
 * brightness, and the selected font, theme and font-size indices. The fields carry Gson @Expose
 * and SerializedName annotations, so they are written to and read from JSON under the listed keys.
 */
package com.sytarix.book;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookState {
	/**
	 * Public, static and not final, so any code can change it for every user of the class; nothing
	 * in this class reads it.
	 */
	public static int DEFAULT_FONT_SIZE = 1;

	@SerializedName("current_page_in_chapter")
	@Expose
	private int currentPageInChapter = 0;

	@SerializedName("current_chapter_index")
	@Expose
	private int currentChapterIndex = 0;

	@SerializedName("bright_ness_value")
	@Expose
	private int brightNessValue = 0;

	/**
	 * The three selection indices start at -1, while the position and brightness fields start at
	 * 0.
	 */
	@SerializedName("position_font_index")
	@Expose
	private int positionFontCheck = -1;

	@SerializedName("position_theme_index")
	@Expose
	private int positionThemeCheck = -1;

	/**
	 * Serialised under "position_fontsize_index", a key unlike the field name, so renaming the
	 * field does not change the stored JSON.
	 */
	@SerializedName("position_fontsize_index")
	@Expose
	private int selectedFontSize = -1;

	public int getBrightNessValue() {
		return brightNessValue;
	}

	public void setBrightNessValue(int val) {
		brightNessValue = val;
	}

	public int getCurrentPageInchapter() {
		return currentPageInChapter;
	}

	public void setCurrentPageInchapter(int currentPageInchapter) {
		this.currentPageInChapter = currentPageInchapter;
	}

	public int getCurrentChapterIndex() {
		return currentChapterIndex;
	}

	public void setCurrentChapterIndex(int currentChapterIndex) {
		this.currentChapterIndex = currentChapterIndex;
	}

	public int getPositionFontCheck() {
		return positionFontCheck;
	}

	public void setPositionFontCheck(int positionFontCheck) {
		this.positionFontCheck = positionFontCheck;
	}

	public int getPositionThemeCheck() {
		return positionThemeCheck;
	}

	public void setPositionThemeCheck(int positionThemeCheck) {
		this.positionThemeCheck = positionThemeCheck;
	}

	public int getSelectedFontSize() {
		return selectedFontSize;
	}

	public void setSelectedFontSize(int selectedFontSize) {
		this.selectedFontSize = selectedFontSize;
	}

}
