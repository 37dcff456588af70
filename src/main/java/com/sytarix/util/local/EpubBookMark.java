/*
 * Persists one book's bookmark list as JSON in a per-member cache file. Only @Expose fields are
 * written, so cacheFile stays out of the JSON. The path is fixed at construction from
 * SessionInfo.memberid: member 42 and book abc give 42_abc_bookmark.inf under the static data
 * path.
 */
package com.sytarix.util.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Bookmark;
import com.sytarix.util.Common;

import java.util.ArrayList;
import java.util.List;

public class EpubBookMark {

	@Expose
	@SerializedName("epub_id")
	private String epub_id;

	@Expose
	@SerializedName("list_bookmark")
	private List<Bookmark> list_bookmark;

	public void setList_bookmark(List<Bookmark> _lst) {
		list_bookmark = _lst;
	}

	public List<Bookmark> getList_bookmark() {
		return list_bookmark;
	}

	private String cacheFile;

	public EpubBookMark(String _epub_id) {
		epub_id = _epub_id;
		list_bookmark = new ArrayList<Bookmark>();
		cacheFile = Common.getStaticDataPath() + SessionInfo.memberid + "_" + epub_id + "_bookmark.inf";
	}

	/**
	 * If the read text is empty, the current list is kept; otherwise it is replaced wholesale by
	 * the stored list.
	 */
	public void loadBookMark() {
		String jsonData = Common.readTextFromFilePath(cacheFile);
		if (!jsonData.isEmpty()) {
			final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			EpubBookMark historyObj = gson.fromJson(jsonData, EpubBookMark.class);
			list_bookmark = historyObj.list_bookmark;
		}
	}

	public void saveBookMark() {
		final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String saveContent = gson.toJson(this);
		Common.saveTextToFile(cacheFile, saveContent, false);
	}
}
