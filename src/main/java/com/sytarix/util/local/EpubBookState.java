/*
 * Persists one book's reading state as JSON in a per-member file named from SessionInfo.memberid
 * and the epub id, with the suffix _bookstate.inf. Only @Expose fields are serialized, so
 * cacheFile is not stored. loadBookState replaces bookState from the file, and saveBookState
 * overwrites the file with the current state.
 */
package com.sytarix.util.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.BookState;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;

public class EpubBookState {

	@Expose
	@SerializedName("epub_id")
	private String epub_id;

	@Expose
	@SerializedName("bookState")
	private BookState bookState;

	public void setBookState(BookState _state) {
		bookState = _state;
	}

	public BookState getBookState() {
		return bookState;
	}

	private String cacheFile;

	public EpubBookState(String _epub_id) {
		epub_id = _epub_id;
		bookState = new BookState();
		cacheFile = Common.getStaticDataPath() + SessionInfo.memberid + "_" + epub_id + "_bookstate.inf";
	}

	/**
	 * If the file text is empty, the current bookState, which starts as a new BookState, is kept.
	 */
	public void loadBookState() {
		String jsonData = Common.readTextFromFilePath(cacheFile);
		if (!jsonData.isEmpty()) {
			final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			EpubBookState historyObj = gson.fromJson(jsonData, EpubBookState.class);
			bookState = historyObj.bookState;
		}
	}

	public void saveBookState() {
		final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String saveContent = gson.toJson(this);
		Common.saveTextToFile(cacheFile, saveContent, false);
	}
}
