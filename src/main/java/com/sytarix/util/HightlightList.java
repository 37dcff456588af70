/*
 * Keeps highlights in the order added; removeAll empties the list object that getListHL returned,
 * while resetHList swaps in a new one.
 */
package com.sytarix.util;

import java.util.ArrayList;
import java.util.List;

public class HightlightList {

	private List<Highlight> listHL = new ArrayList<Highlight>();

	public List<Highlight> getListHL() {
		return listHL;
	}

	public void addHighlight(Highlight h) {
		if (listHL == null) {
			resetHList();
		}
		listHL.add(h);
	}

	public void resetHList() {
		listHL = new ArrayList<Highlight>();
	}

	public void removeAll() {
		listHL.clear();
	}

}
