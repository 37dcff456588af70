/*
 * Pairs a Highlight with the note text the reader typed and exposes both through INoteHighlight.
 * Every highlight getter forwards to the wrapped Highlight, so st must be set before they are
 * called.
 */
package com.sytarix.util;

public class Note implements INoteHighlight {

	private Highlight st;
	private String content = "";
	
	/**
	 * Starts with empty content and a new Highlight, so the forwarding getters have something to
	 * forward to.
	 */
	public Note(){
		this.content = "";
		st = new Highlight();
	}
	
	public Note(Highlight _st, String _content) {
		this.st = _st;
		this.content = _content;
	}
	
	public Highlight getSt() {
		return st;
	}

	public void setSt(Highlight st) {
		this.st = st;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getHighlightText() {
		return st.getText();
	}

	@Override
	public String getInputContent() {
		return this.content;
	}

	@Override
	public int getViewPage() {
		return st.getPage();
	}

	@Override
	public boolean isValidPage() {
		return st.isValidPage();
	}

	@Override
	public String getspineIdRef() {
		return st.getSpineIdRef();
	}
	
	@Override
	public String getId(){
		return st.getId();
	}
	
	@Override
	public String getHlType(){
		return st.getHlType();
	}
	
}
