package com.sytarix.book;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import nl.siegmann.epublib.domain.Resource;

/**
 * One spine item of a book: the generated HTML file, its word range and its pages. The epub
 * resource is only known while the book is open and is not cached.
 */
public class BookChapter {
	private Resource resource;

	@SerializedName("spine_reference_index")
	@Expose
	private int spineReferenceIndex = -1;

	@SerializedName("file_path")
	@Expose
	private String filePath = "";

	@SerializedName("page_count")
	@Expose
	private int pageCount = 0;

	@SerializedName("start_page_number")
	@Expose
	private int startPageNumber = 0;

	@SerializedName("start_position")
	@Expose
	private int startPosition = 0;

	@SerializedName("end_position")
	@Expose
	private int endPosition = 0;

	@SerializedName("total_words")
	@Expose
	private int totalWords = 0;

	public BookChapter() {
	}

	public BookChapter(Resource resource) {
		this.resource = resource;
	}

	public Resource getResource() {
		return resource;
	}

	/**
	 * Same spine item of the same book file, whether loaded from the epub or from the cache.
	 */
	public boolean equalTo(BookChapter other) {
		return other != null && spineReferenceIndex == other.spineReferenceIndex
				&& filePath.equals(other.filePath);
	}

	/**
	 * Forgets the pagination, which must be measured again (e.g. after a font change).
	 */
	public void resetStatus() {
		pageCount = 0;
		startPageNumber = 0;
	}

	public int getSpineReferenceIndex() {
		return spineReferenceIndex;
	}

	public void setSpineReferenceIndex(int spineReferenceIndex) {
		this.spineReferenceIndex = spineReferenceIndex;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getStartPageNumber() {
		return startPageNumber;
	}

	public void setStartPageNumber(int startPageNumber) {
		this.startPageNumber = startPageNumber;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(int endPosition) {
		this.endPosition = endPosition;
	}

	public int getTotalWords() {
		return totalWords;
	}

	public void setTotalWords(int totalWords) {
		this.totalWords = totalWords;
	}
}
