/*
 * Holds one highlight's location, colour type and text, and exposes it to the note and highlight
 * list through INoteHighlight. Page numbers are kept in two slots, one per orientation, and every
 * page read or write goes through AppManager's isPortratiMode, so the same object reports a
 * different page after the device turns.
 */
package com.sytarix.util;

import com.sytarix.book.AppManager;

/**
 * A marked range of a chapter. sc/ec/so/eo and CAC locate the range for the page script; hlT is
 * the colour type ("hltype1".."hltype6"). The page is kept per orientation; -1 means not known.
 */
public class Highlight implements INoteHighlight {

	private String id;
	private String sc;
	private String ec;
	private String so;
	private String eo;
	private String CAC;
	private String hlT;
	private String text;
	private String spineIdRef;
	/**
	 * Written by setPage next to the orientation slot; getPage reads only the slots.
	 */
	private int page = -1;
	private double lastModified;
	private boolean deleted;
	private int pageNumberPortrait = -1;
	private int pageNumberLandscape = -1;

	public Highlight() {
	}

	public Highlight(String id, String sc, String ec, String so, String eo, String cac, String spineIdRef,
			String text, int page) {
		this.id = id;
		this.sc = sc;
		this.ec = ec;
		this.so = so;
		this.eo = eo;
		this.CAC = cac;
		this.spineIdRef = spineIdRef;
		this.text = text;
		// Goes through setPage, so the constructor needs the AppManager instance and fills only
		// the slot of the current orientation; hlT stays null until set.
		setPage(page);
		// Seconds since the epoch; the long division drops the milliseconds before the value is
		// widened to double.
		this.lastModified = System.currentTimeMillis() / 1000L;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSc() {
		return sc;
	}

	public void setSc(String sc) {
		this.sc = sc;
	}

	public String getEc() {
		return ec;
	}

	public void setEc(String ec) {
		this.ec = ec;
	}

	public String getSo() {
		return so;
	}

	public void setSo(String so) {
		this.so = so;
	}

	public String getEo() {
		return eo;
	}

	public void setEo(String eo) {
		this.eo = eo;
	}

	public String getCAC() {
		return CAC;
	}

	public void setCAC(String cac) {
		this.CAC = cac;
	}

	public String getHlT() {
		return hlT;
	}

	public void setHlT(String hlT) {
		this.hlT = hlT;
	}

	public void setHighlightType(String hlT) {
		setHlT(hlT);
	}

	@Override
	public String getHlType() {
		return getHlT();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSpineIdRef() {
		return spineIdRef;
	}

	public void setSpineIdRef(String spineIdRef) {
		this.spineIdRef = spineIdRef;
	}

	/**
	 * The page in the current orientation.
	 */
	public int getPage() {
		// Example: setPage(12) in portrait, then a turn to landscape, gives -1 here until a
		// landscape page is set.
		return AppManager.getInstance().isPortratiMode() ? pageNumberPortrait : pageNumberLandscape;
	}

	/**
	 * Sets the page of the current orientation.
	 */
	public void setPage(int page) {
		this.page = page;
		if (AppManager.getInstance().isPortratiMode()) {
			pageNumberPortrait = page;
		} else {
			pageNumberLandscape = page;
		}
	}

	public boolean isValidPage() {
		// False for the -1 of a page not yet known in this orientation.
		return getPage() >= 0;
	}

	public void resetPageNumber() {
		// Clears both slots so the page is worked out again in each orientation.
		page = -1;
		pageNumberPortrait = -1;
		pageNumberLandscape = -1;
	}

	public int getPageNumberPortrait() {
		return pageNumberPortrait;
	}

	public void setPageNumberPortrait(int pageNumberPortrait) {
		this.pageNumberPortrait = pageNumberPortrait;
	}

	public int getPageNumberLandscape() {
		return pageNumberLandscape;
	}

	public void setPageNumberLandscape(int pageNumberLandscape) {
		this.pageNumberLandscape = pageNumberLandscape;
	}

	public double getLastModified() {
		return lastModified;
	}

	public void setLastModified(double lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public String getHighlightText() {
		return text;
	}

	@Override
	public String getInputContent() {
		// A highlight has no typed content, so the list gets an empty string.
		return "";
	}

	@Override
	public int getViewPage() {
		return getPage();
	}

	@Override
	public String getspineIdRef() {
		return spineIdRef;
	}
}
