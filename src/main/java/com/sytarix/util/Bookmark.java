/*
 * Stores one bookmark as a TOC index, a book percentage and a position within the chapter,
 * serialized by Gson under the given JSON names.
 */
package com.sytarix.util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bookmark {
	@Expose
	@SerializedName("toc_index")
	private int tocIndex;

	@Expose
	@SerializedName("book_percentage")
	private float bookPercentage;
	
	@Expose
    @SerializedName("positionInChapter")	

	private int positionInChapter;

	public int getTocIndex() {
		return tocIndex;
	}

	public int getPositionInChapter() {
		return positionInChapter;
	}
	
	public float getPercentage() {
		return bookPercentage;
	}

	public Bookmark(int _tocIndex, float _percentage,int _estimatePosition) {
		tocIndex = _tocIndex;
		bookPercentage = _percentage;
		positionInChapter = _estimatePosition;
	}
}
