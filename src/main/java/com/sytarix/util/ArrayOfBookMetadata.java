/*
 * Keeps a list of BookMetadata and merges a remote list into it and into the database. In merge,
 * entries are matched by associate id. A remote entry without a local match is added to the list
 * and inserted with its notes and highlights, while a matched one goes to the local entry's own
 * merge. addBookMetadata instead skips a book whose UUID and epub revision are already present.
 */
package com.sytarix.util;

import java.util.ArrayList;
import java.util.List;

public class  ArrayOfBookMetadata {

	public List<BookMetadata> bookMetadata = new ArrayList<BookMetadata>();
	
	public void addBookMetadata(BookMetadata book) {
		// Duplicates are detected by UUID plus revision, not by the associate id that merge uses.
		BookMetadata bookDuplecated = getBookMetadata(book.getUUID(), book.getEpubRevision());
		if (bookDuplecated == null) {
			bookMetadata.add(book);
		}
	}
	
	public List<BookMetadata> getBookMetadata() {
		return bookMetadata;
	}
	
	/**
	 * Returns the first entry whose UUID and revision both equal the arguments. Entries with a
	 * null UUID or revision never match, and null is returned when nothing matches.
	 */
	public BookMetadata getBookMetadata(String uuid, String rev) {
		if (bookMetadata != null) {
			for (int i = 0; i < bookMetadata.size(); i++) {
				BookMetadata bookMeta = bookMetadata.get(i);
				if (bookMeta.getUUID() != null && bookMeta.getUUID().equals(uuid)) {
					if (bookMeta.getEpubRevision() != null && bookMeta.getEpubRevision().equals(rev))
						return bookMeta;
				}
			}
		}
		
		return null;
	}
	
	public void merge(PNCSQLiteHelper db, 
			ArrayOfBookMetadata remoteArrBookMetadata)
	{
		if (remoteArrBookMetadata != null) {
			if (remoteArrBookMetadata.getBookMetadata() != null) {
				if (remoteArrBookMetadata.getBookMetadata().size() != 0) {
					for (BookMetadata remoteBookMeta : remoteArrBookMetadata.getBookMetadata()) {
						// Remote entries with an empty associate id are skipped because they
						// cannot be matched to a local entry.
						if (remoteBookMeta.getAssociateId().equals(""))
							continue;
						BookMetadata localBookMetadata = null;
						if (bookMetadata != null) {
							for (BookMetadata bm : bookMetadata) {
								if ((bm.getAssociateId().equals(remoteBookMeta.getAssociateId()))) {
									localBookMetadata = bm;
									break;
								}
							}
						}
						if (localBookMetadata == null) {
							// insert local
							if (bookMetadata == null) {
								bookMetadata = new ArrayList<BookMetadata>();
							}
							
							// Adding the entry to the in-memory list too means a later remote
							// entry with the same associate id is merged into it rather than
							// inserted a second time.
							bookMetadata.add(remoteBookMeta);
							db.insertBookMetadata(remoteBookMeta);
							
							if (remoteBookMeta != null) {
								if (remoteBookMeta.getNoteList() != null) {
									if (remoteBookMeta.getNoteList().getNotelist() != null) {
										for (Note note : remoteBookMeta.getNoteList().getNotelist()) {
											// Imported notes, and the highlights below, are stored
											// with page -1 instead of their remote page number.
											note.getSt().setPage(-1);
											db.insertNote(note, remoteBookMeta.getAssociateId());
										}
									}
								}
							}
							
							if (remoteBookMeta != null) {
								if (remoteBookMeta.getHlList() != null) {
									if (remoteBookMeta.getHlList().getListHL() != null) {
										for (Highlight highlight : remoteBookMeta.getHlList().getListHL()) {
											highlight.setPage(-1);
											db.insertHighlight(highlight, remoteBookMeta.getAssociateId());
										}
									}
								}
							}
							
							continue;
						}
						else {
							// merge with local
							localBookMetadata.merge(db, remoteBookMeta);
						}
					}
				}
			}
		}
	}
}
