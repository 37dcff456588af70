/*
 * Holds a book's notes and highlights together with the identifier and revision that form its
 * associate id. merge folds a remote copy into this one, and only when both associate ids match.
 * It handles notes first, then highlights. Matching local entries are replaced in memory and
 * through the database helper, and remote entries unknown locally are appended and inserted.
 */
package com.sytarix.util;

public class BookMetadata {
	private String UUID; // danh dau sach
	private HightlightList hlList = new HightlightList(); // danh dau diem nhan  
	private NoteList nList = new NoteList();
	private String epubRevision = "";

	// getter & setter____________________________________________________________________________________

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}

	public HightlightList getHlList() {
		return hlList;
	}

	public void setHlList(HightlightList hlList) {
		this.hlList = hlList;
	}

	public NoteList getNoteList() {
		return nList;
	}

	public void setNoteList(NoteList nList) {
		this.nList = nList;
	}

	public String getEpubRevision() {
		return epubRevision;
	}

	public void setEpubRevision(String epubRevision) {
		this.epubRevision = epubRevision;
	}
	
	public void removeAllNoteAndHighlight(){
		hlList.removeAll();
		nList.removeAll();
	}
	
	/**
	 * Joins the identifier and the revision, so abc and 3 give abc_3; a null UUID is written as
	 * the text null.
	 */
	public String getAssociateId() {
		return UUID + "_" + epubRevision;
	}
	
	public void merge(PNCSQLiteHelper db, BookMetadata remoteBookMetadata) {
		try {
			if (this.getAssociateId().equals(remoteBookMetadata.getAssociateId())) {
				// A setter may have left either list null, so both are recreated before merging.
				if(nList == null) nList = new NoteList();
				if(hlList == null) hlList = new HightlightList();
				
				// merging note
				NoteList noteList = remoteBookMetadata.getNoteList();
				if (noteList != null && noteList.getNotelist() != null) {
					for (Note remoteNote : noteList.getNotelist()) {
						boolean hasEntry = false;

						if(nList.getNotelist() != null) {
							for (int i = 0; i < nList.getNotelist().size(); i++) {
								Note localNote = nList.getNotelist().get(i);
								if (localNote != null && remoteNote != null) {
									if (localNote.getSt() != null && remoteNote.getSt() != null) {
										// Notes match on the id of their getSt object. The remote
										// copy wins when it was modified later, or when it is
										// deleted while the local one is not, so a deletion
										// spreads even with an older timestamp. Otherwise the
										// local copy stays.
										if (localNote.getSt().getId().equals(remoteNote.getSt().getId())) {
											hasEntry = true;
											if (localNote.getSt().getLastModified() < remoteNote.getSt().getLastModified()) {
												db.updateNote(remoteNote);
												nList.getNotelist().set(i, remoteNote);
											} else if (remoteNote.getSt().isDeleted() && !localNote.getSt().isDeleted()) {
												db.updateNote(remoteNote);
												nList.getNotelist().set(i, remoteNote);
											}
											break;
										}
									}
								}
							}
						}
						
						// Remote notes missing locally are added unless deleted. Their page is
						// reset to -1, and they are stored under the remote associate id, which
						// equals the local one here.
						if(!hasEntry && !remoteNote.getSt().isDeleted()) {
							remoteNote.getSt().setPage(-1);
							if(nList == null) nList = new NoteList();
							nList.addNote(remoteNote);
							db.insertNote(remoteNote, remoteBookMetadata.getAssociateId());
						}
					}
				}
				
				// merging hightlight
				HightlightList hList = remoteBookMetadata.getHlList();
				if (hList != null && hList.getListHL() != null) {
					for (Highlight remoteHighlight : hList.getListHL()) {
						boolean hasEntry = false;

						if(hlList.getListHL() != null) {
							for (int i = 0; i < hlList.getListHL().size(); i++) {
								Highlight localHighlight = hlList.getListHL().get(i);
								if (localHighlight != null && remoteHighlight != null) {
									if (localHighlight.getId() != null && remoteHighlight.getId() != null) {
										// Highlights follow the same rule as notes, but match on
										// the highlight's own id and timestamps.
										if (localHighlight.getId().equals(remoteHighlight.getId())) {
											hasEntry = true;
											if (localHighlight.getLastModified() < remoteHighlight.getLastModified()) {
												db.updateHighlight(remoteHighlight);
												hlList.getListHL().set(i, remoteHighlight);
											} else if (remoteHighlight.isDeleted() && !localHighlight.isDeleted()) {
												db.updateHighlight(remoteHighlight);
												hlList.getListHL().set(i, remoteHighlight);
											}
											break;
										}
									}
								}
							}
						}
						
						if(!hasEntry && !remoteHighlight.isDeleted()) {
							remoteHighlight.setPage(-1);
							if(hlList.getListHL() == null) hlList.resetHList();
							hlList.getListHL().add(remoteHighlight);
							db.insertHighlight(remoteHighlight, remoteBookMetadata.getAssociateId());
						}
					}
				}
			}
		} catch(Exception ex) {
			// Any exception ends the merge early; database writes and list changes already made
			// stay in place.
			ex.printStackTrace();
		}
	}
}
