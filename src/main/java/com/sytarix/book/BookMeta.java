/*
 * Holds the descriptive data of a downloaded book and the state of its generated chapter files,
 * mapped to JSON keys by Gson annotations. The field initializers give non-null defaults, which
 * remain for keys absent from a stored file.
 */
package com.sytarix.book;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Descriptive data of a downloaded book and the state of its generated chapter files.
 */
public class BookMeta {
	/**
	 * The JSON key names are the stored format, so renaming one loses that value in files already
	 * written.
	 */
	@SerializedName("title")
	@Expose
	private String title = "";

	@SerializedName("creator")
	@Expose
	private String creator = "";

	@SerializedName("publisher")
	@Expose
	private String publisher = "";

	@SerializedName("rights")
	@Expose
	private String rights = "";

	@SerializedName("subject")
	@Expose
	private String subject = "";

	@SerializedName("cover_img")
	@Expose
	private String coverImg = "";

	@SerializedName("total_words")
	@Expose
	private int totalWords = 0;

	/**
	 * The key keeps this exact spelling; changing it stops reading the flag from existing files.
	 */
	@SerializedName("generated_succeeed")
	@Expose
	private boolean generatedSucceeed = false;

	/**
	 * Chapter files are written with the per-book, per-member key, so this is true for every
	 * book this version generates.
	 */
	@SerializedName("using_new_htm_secure")
	@Expose
	private boolean usingNewHTMSecure = true;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setCoverImg(String coverImg) {
		this.coverImg = coverImg;
	}

	public int getTotalWords() {
		return totalWords;
	}

	public void setTotalWords(int totalWords) {
		this.totalWords = totalWords;
	}

	public boolean getGeneratedSucceeed() {
		return generatedSucceeed;
	}

	public void setGeneratedSucceeed(boolean generatedSucceeed) {
		this.generatedSucceeed = generatedSucceeed;
	}

	/**
	 * There is no setter, so the value comes only from the initializer or from the stored JSON.
	 */
	public boolean getUsingNewHTMSecure() {
		return usingNewHTMSecure;
	}
}
