/*
 * Keeps an ordered, growable list of Note objects; getNotelist returns the live list, so changes
 * made by callers show up here.
 */
package com.sytarix.util;

import java.util.ArrayList;
import java.util.List;

public class NoteList {

	private List<Note> notelist = new ArrayList<Note>();

	public List<Note> getNotelist() {
		return notelist;
	}

	public void addNote(Note n) {
		if (notelist == null) {
			notelist = new ArrayList<Note>();
		}
		notelist.add(n);
	}

	public void removeAll() {
		notelist.clear();
	}

}
