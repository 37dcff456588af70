/*
 * Keeps book ids in a file named .deletedepub, each followed by #. saveDeletedEpub reads the list,
 * adds or removes one id and rewrites the whole file.
 */
package com.sytarix.util;

import java.util.ArrayList;
import java.util.Collections;

public class BookUtil {
	public static ArrayList<String> loadEpubNotDeletedInServer() {
		ArrayList<String> fList = new ArrayList<String>();

		try {
			String deletedList = Common.readTextFromFile(".deletedepub");
			// split drops trailing empties, so a#b# yields a and b; any read failure gives an
			// empty list.
			if(!deletedList.equalsIgnoreCase("")) {
				String[] split = deletedList.split("#");
				Collections.addAll(fList, split);
			}
		} catch(Exception ex) {}

		return fList;
	}

	public static void saveDeletedEpub(String epubId, boolean isSave) {
		ArrayList<String> fList = loadEpubNotDeletedInServer();
		if(!isSave) {
			for(String f : fList){
				if(f.equals(epubId)){
					// Breaking right after remove avoids iterating a changed list; adding does not
					// check for duplicates.
					fList.remove(f);
					break;
				}
			}
		} else {
			fList.add(epubId);
		}
		String saveText = "";
		for(String f : fList){
			saveText += f + "#";
		}

		Common.saveTextToFileInRootPath(".deletedepub", saveText, false);
	}
}
