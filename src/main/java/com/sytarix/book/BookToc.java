package com.sytarix.book;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the table of contents. chapterIndex is -1 until the entry is matched to a
 * chapter; pageInChapter is the page of the entry inside that chapter.
 */
public class BookToc {
	@SerializedName("href")
	@Expose
	private String href;

	@SerializedName("name")
	@Expose
	private String name;

	@SerializedName("page_in_chapter")
	@Expose
	private int pageInChapter;

	@SerializedName("depth")
	@Expose
	private int depth;

	@SerializedName("spine_id_ref")
	@Expose
	private String spineIdRef;

	@SerializedName("id")
	@Expose
	private String id;

	@SerializedName("chapter_index")
	@Expose
	private int chapterIndex = -1;

	private boolean reading = false;

	/**
	 * The id defaults to the href; entries pointing into a chapter get the fragment id instead.
	 */
	public BookToc(String href, String name, int pageInChapter, int depth, String spineIdRef) {
		this.href = href;
		this.name = name;
		this.pageInChapter = pageInChapter;
		this.depth = depth;
		this.spineIdRef = spineIdRef;
		this.id = href;
	}

	public boolean equalTo(BookToc other) {
		return other != null && depth == other.depth && String.valueOf(href).equals(other.href)
				&& String.valueOf(name).equals(other.name);
	}

	public String getName() {
		return name;
	}

	public int getDepth() {
		return depth;
	}

	public String getSpineIdRef() {
		return spineIdRef;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int getPageInChapter() {
		return pageInChapter;
	}

	public void setPageInChapter(int pageInChapter) {
		this.pageInChapter = pageInChapter;
	}

	public boolean isReading() {
		return reading;
	}

	public void setReading(boolean reading) {
		this.reading = reading;
	}
}
