package com.sytarix.book;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.util.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything kept about a downloaded book between reading sessions, stored as JSON in the
 * book's ".bookstate" file.
 */
public class BookCaching {
	/** The cache layout this code reads; other versions are thrown away by the reader. */
	public static final int DATA_STRUCTURE_VERSION = 100;

	@SerializedName("data_structure_version")
	@Expose
	private int dataStructureVersion = 0;

	@SerializedName("book_state")
	@Expose
	private BookState bookState = new BookState();

	@SerializedName("book_meta")
	@Expose
	private BookMeta bookMeta = new BookMeta();

	@SerializedName("book_chapters")
	@Expose
	private List<BookChapter> bookChapters = new ArrayList<BookChapter>();

	@SerializedName("book_tocs")
	@Expose
	private ArrayList<BookToc> bookTocs = new ArrayList<BookToc>();

	@SerializedName("bookmarks")
	@Expose
	private List<Bookmark> bookmarks = new ArrayList<Bookmark>();

	public int getDataStructureVersion() {
		return dataStructureVersion;
	}

	public void setDataStructureVersion() {
		dataStructureVersion = DATA_STRUCTURE_VERSION;
	}

	public BookState getBookState() {
		return bookState;
	}

	public void setBookState(BookState bookState) {
		this.bookState = bookState;
	}

	public BookMeta getBookMeta() {
		return bookMeta;
	}

	public void setBookMeta(BookMeta bookMeta) {
		this.bookMeta = bookMeta;
	}

	public List<BookChapter> getBookChapters() {
		return bookChapters;
	}

	public void setBookChapters(List<BookChapter> bookChapters) {
		this.bookChapters = bookChapters;
	}

	public List<BookToc> getBookTocs() {
		return bookTocs;
	}

	public ArrayList<BookToc> getBookTocsArr() {
		return bookTocs;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(List<Bookmark> bookmarks) {
		this.bookmarks = bookmarks;
	}

	/**
	 * Drops the measured pages of every chapter and TOC entry, so the book is paginated again.
	 */
	public void resetStatus() {
		for (BookChapter chapter : bookChapters) {
			chapter.resetStatus();
		}
		for (BookToc toc : bookTocs) {
			toc.setPageInChapter(0);
		}
	}
}
