/*
 * Keeps one in-memory BookMetadata for the open book, holding its notes and highlights, and
 * mirrors each change into a PNCSQLiteHelper database. A caller gets the shared instance through
 * getInstance, which opens the database on first use. It then calls generateNewBookMetadata to
 * load or create the record for a book before any note or highlight call, because those calls read
 * and modify the loaded lists. Each create, update or remove writes through to the database and
 * then schedules a background sync with executeSyncMetadata. Static helpers map highlight type
 * strings to note types and to display colours.
 */
package com.sytarix.book;

import android.content.Context;
import android.graphics.Color;

import com.valmerel.IProgressWatcher;
import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.sytarix.util.BookMetadata;
import com.sytarix.util.Common;
import com.sytarix.util.Highlight;
import com.sytarix.util.Note;
import com.sytarix.util.PNCSQLiteHelper;
import com.sytarix.util.XMLHandler;

import java.util.Calendar;
import java.util.List;

public class BookMetadataManager {
	/**
	 * Created eagerly as the only instance; its db stays null until openDatabase runs, either
	 * directly or through getInstance(Context).
	 */
	private static final BookMetadataManager bookmetadataInstance = new BookMetadataManager();
	/**
	 * No-op watcher passed to Invoker, so background syncs report no progress anywhere.
	 */
	private IProgressWatcher dummyProgressWatcher = new IProgressWatcher() {
		@Override
		public void onTaskEnds() {
		}

		@Override
		public void onTaskBegins() {
		}

		@Override
		public void onInfo(String infoText) {

		}
	};

	/**
	 * Starts as an empty record so the list getters have something to read before
	 * generateNewBookMetadata replaces it.
	 */
	private BookMetadata bookMetadata = new BookMetadata();
	/**
	 * Null while closed; every method that writes or syncs dereferences it, so openDatabase must
	 * have run first.
	 */
	private PNCSQLiteHelper db = null;

	// FOR NOTE
	public List<Note> getNoteList() {
		// Reads through the current record, so it reflects whichever record
		// generateNewBookMetadata last loaded.
		return bookMetadata.getNoteList().getNotelist();
	}

	public List<Highlight> getHighlightList() {
		return bookMetadata.getHlList().getListHL();
	}

	/**
	 * Looks up the record matching both uuid and revision. Only when none comes back does it build
	 * a new record with those two values and insert it into the database.
	 */
	public void generateNewBookMetadata(String uuid, String epubRevisionJson) {
		bookMetadata = extractBookMetadataFromDB(uuid, epubRevisionJson);
		if (bookMetadata == null) {
			bookMetadata = new BookMetadata();
			bookMetadata.setUUID(uuid);
			bookMetadata.setEpubRevision(epubRevisionJson);
			db.insertBookMetadata(bookMetadata);
		}
	}

	/**
	 * Reads every stored record and lets XMLHandler's arrBookData pick the one for this uuid and
	 * revision; with no stored rows it returns null without consulting it.
	 */
	private BookMetadata extractBookMetadataFromDB(String uuid,
			String epubRevisionJson) {
		XMLHandler xmlHandler = new XMLHandler();

		BookMetadata rs = null;
		List<BookMetadata> bookdatas = db.selectAllBookMetadatas();

		if (bookdatas.size() > 0) {
			xmlHandler.arrBookData.bookMetadata = bookdatas;
			rs = xmlHandler.arrBookData.getBookMetadata(uuid, epubRevisionJson);
		}
		return rs;
	}

	// NOTE
	public boolean updateNote(String idHighLight, String nc, String hlType) {
		// Matches on the id of each note's st object. Only the first match is changed, persisted
		// and synced, and a false result means nothing was written.
		List<Note> listNotes = getNoteList();
		for (int i = 0; i < listNotes.size(); i++) {
			Note aNote = listNotes.get(i);
			if (aNote.getSt().getId().equals(idHighLight)) {
				aNote.setContent(nc);
				// lastModified is kept in whole seconds: milliseconds divided by 1000 with
				// truncation, so 5,999 ms is stored as 5.
				aNote.getSt().setLastModified(
						Calendar.getInstance().getTime().getTime() / 1000L);
				aNote.getSt().setHlT(hlType);

				db.updateNote(aNote);
				executeSyncMetadata();
				return true;
			}
		}
		return false;
	}

	public boolean removeNote(String idHighLight) {
		List<Note> listNotes = getNoteList();
		for (int i = 0; i < listNotes.size(); i++) {
			Note aNote = listNotes.get(i);
			if (aNote.getSt().getId().equals(idHighLight)) {
				// Removing at index i inside the loop does not skip elements, because the method
				// returns right after.
				listNotes.remove(i);
				// The note leaves the in-memory list, but its row is kept: it is flagged deleted
				// and written through updateNote.
				aNote.getSt().setDeleted(true);
				db.updateNote(aNote);
				executeSyncMetadata();
				return true;
			}
		}
		return false;
	}

	/**
	 * Same lookup as updateNote, but over highlights and matching each highlight's own id; only
	 * hlT and lastModified change.
	 */
	public boolean updateHighlight(String idHighLight, String hlType) {
		List<Highlight> listHL = bookMetadata.getHlList().getListHL();
		for (int i = 0; i < listHL.size(); i++) {
			Highlight aHL = listHL.get(i);
			if (aHL.getId().equals(idHighLight)) {
				aHL.setHlT(hlType);
				aHL.setLastModified(Calendar.getInstance().getTime().getTime() / 1000L);
				db.updateHighlight(aHL);
				executeSyncMetadata();
				return true;
			}
		}
		return false;
	}

	public boolean removeHighlight(String idHighLight) {
		List<Highlight> listHL = bookMetadata.getHlList().getListHL();
		for (int i = 0; i < listHL.size(); i++) {
			Highlight aHL = listHL.get(i);
			if (aHL.getId().equals(idHighLight)) {
				// As in removeNote, the item leaves the in-memory list while its row is flagged
				// deleted instead of being dropped.
				listHL.remove(i);
				aHL.setDeleted(true);
				db.updateHighlight(aHL);
				executeSyncMetadata();
				return true;
			}
		}
		return false;
	}

	/**
	 * Does not touch the bookMetadata field; it flags every note and highlight of the record
	 * returned by extractBookMetadataFromDB.
	 */
	public boolean deleteAllNotesAndHighlights(String uuid, String epubRevisionJson) {
		boolean needSyncVer2 = false;
		BookMetadata rs = null;

		rs = extractBookMetadataFromDB(uuid, epubRevisionJson);
		if (rs != null) {
			// Delete all notes
			List<Note> listNote = rs.getNoteList().getNotelist();
			for (int i = 0; i < listNote.size(); i++) {
				Note aNote = listNote.get(i);
				aNote.getSt().setDeleted(true);
				db.updateNote(aNote);

				// Becomes true once any item is flagged. The method never calls
				// executeSyncMetadata, so any sync is left to the caller when it returns true.
				needSyncVer2 = true;
			}

			// Delete all highlights
			List<Highlight> listHL = rs.getHlList().getListHL();
			for (int i = 0; i < listHL.size(); i++) {
				Highlight aHL = listHL.get(i);
				aHL.setDeleted(true);
				db.updateHighlight(aHL);

				needSyncVer2 = true;
			}
		}
		return needSyncVer2;
	}

	public Highlight createHighlight(String id, String sc, String ec,
			String so, String eo, String cac, String hlT, String text,
			String page, String spineIDRef) {
		// page must be a decimal integer string; otherwise Integer.parseInt throws
		// NumberFormatException before anything is added or stored.
		int int_Page = Integer.parseInt(page);
		Highlight highlightItem = new Highlight(id, sc, ec, so, eo, cac,
				spineIDRef, text, int_Page);
		highlightItem.setHighlightType(hlT);
		bookMetadata.getHlList().addHighlight(highlightItem);
		// The row is inserted with the loaded record's associate id, so generateNewBookMetadata
		// must have run for the right book first.
		db.insertHighlight(highlightItem, bookMetadata.getAssociateId());
		executeSyncMetadata();
		return highlightItem;
	}

	public Highlight convertNoteToHighLight(String idRemoveNote, String newHLType) {
		List<Note> listNotes = getNoteList();
		for (int i = 0; i < listNotes.size(); i++) {
			Note aNote = listNotes.get(i);
			if (aNote.getSt().getId().equals(idRemoveNote)) {
				// The new highlight gets a fresh id from Common.genUUID and copies the note's
				// position, text and page. The page int becomes a string only because
				// createHighlight parses it again. The note itself stays in place.
				return createHighlight(Common.genUUID(),
						aNote.getSt().getSc(), aNote.getSt().getEc(), aNote
								.getSt().getSo(), aNote.getSt().getEo(), aNote
								.getSt().getCAC(), newHLType, aNote.getSt()
								.getText(), "" + aNote.getSt().getPage(), aNote
								.getSt().getSpineIdRef());
			}
		}
		return null;
	}

	public Note convertHighLightToNote(String idRemoveHighlight,
			String hlTextValue, String hlType) {
		List<Highlight> listHL = bookMetadata.getHlList().getListHL();
		for (int i = 0; i < listHL.size(); i++) {
			Highlight aHL = listHL.get(i);
			if (aHL.getId().equals(idRemoveHighlight)) {
				// "<br/>" markers become newlines; createNote applies the same replacement to its
				// content again, which then changes nothing.
				String sn = hlTextValue.replaceAll("<br/>", "\n");
				return createNote(Common.genUUID(), aHL.getSc(), aHL.getEc(),
						aHL.getSo(), aHL.getEo(), aHL.getCAC(), sn,
						aHL.getText(), "" + aHL.getPage(),
						aHL.getSpineIdRef(), hlType);
			}
		}
		return null;
	}

	public Note createNote(String id, String sc, String ec, String so,
			String eo, String cac, String content, String text, String page,
			String spineIDRef, String hlType) {
		// Same rule as createHighlight: a non-numeric page throws before the note is built or
		// stored.
		int int_Page = Integer.parseInt(page);
		// The note's position lives in a Highlight object, which the Note wraps together with its
		// content.
		Highlight a = new Highlight(id, sc, ec, so, eo, cac, spineIDRef, text,
				int_Page);
		a.setHighlightType(hlType);
		String sn = content.replaceAll("<br/>", "\n");
		Note note = new Note(a, sn);
		bookMetadata.getNoteList().addNote(note);
		db.insertNote(note, bookMetadata.getAssociateId());
		executeSyncMetadata();
		return note;
	}

	/**
	 * Clears page numbers in memory first, then in the database for epubuuid. Neither side holds
	 * real page numbers again until recachePageNumberOfNoteHighlight writes them back.
	 */
	public void resetPageNumberOfNoteHighlight(String epubuuid) {
		List<Note> listNotes = bookMetadata.getNoteList().getNotelist();
		for (Note aNote : listNotes) {
			aNote.getSt().resetPageNumber();
		}

		List<Highlight> listHLs = bookMetadata.getHlList().getListHL();
		for (Highlight aHL : listHLs) {
			aHL.resetPageNumber();
		}

		db.resetPageNumberHighlights(epubuuid);
		db.resetPageNumberNotes(epubuuid);
	}

	/**
	 * Writes the current in-memory page number of each note and highlight to the database, one
	 * update per item, without scheduling a sync.
	 */
	public void recachePageNumberOfNoteHighlight() {
		List<Note> listNotes = bookMetadata.getNoteList().getNotelist();
		for (Note aNote : listNotes) {
			db.updatePageNumberNote(aNote);
		}

		List<Highlight> listHLs = bookMetadata.getHlList().getListHL();
		for (Highlight aHL : listHLs) {
			db.updatePageNumberHighlight(aHL);
		}
	}

	/**
	 * Hands the sync to Invoker with the no-op watcher and does not wait for it. The task reads
	 * the db field when operate runs, not when it is scheduled, so it uses whatever database is
	 * open at that moment.
	 */
	public void executeSyncMetadata() {
		Invoker.invoke(new Task<Void, Void>() {
			@Override
			public Void operate(Void... paramVarArgs) throws Exception {
				Common.syncMetadata(db);
				return null;
			}

			@Override
			public void updateUI(Void output) {
			}
		}, dummyProgressWatcher, (Void) null);
	}

	/**
	 * Same sync as executeSyncMetadata, but run on the calling thread.
	 */
	public void syncMetadata() {
		Common.syncMetadata(db);
	}

	/**
	 * Closes any previous helper first, so only one is held at a time.
	 */
	public void openDatabase(Context context) {
		if (db != null)
			closeDatabase();
		db = new PNCSQLiteHelper(context);
	}

	/**
	 * With nothing open, this only leaves db null.
	 */
	public void closeDatabase() {
		if (db != null)
			db.logout();
		db = null;
	}

	/**
	 * Maps a highlight type to its note counterpart. null, the text "null" and "" become
	 * "hltype7". "hltype1" to "hltype6" get a 7 after "hltype", so "hltype3" becomes "hltype73".
	 * Anything else, "hltype7" included, is returned unchanged.
	 */
	public static String getNoteColorType(String type) {
		if (type == null)
			type = "hltype7";
		if (type.equals("null"))
			type = "hltype7";
		if (type.isEmpty())
			type = "hltype7";
		else {
			switch (type) {
			case "hltype1":
				type = "hltype71";
				break;
			case "hltype2":
				type = "hltype72";
				break;
			case "hltype3":
				type = "hltype73";
				break;
			case "hltype4":
				type = "hltype74";
				break;
			case "hltype5":
				type = "hltype75";
				break;
			case "hltype6":
				type = "hltype76";
				break;
			}
		}
		return type;
	}

	/**
	 * Uses the same null, "null" and empty defaults of "hltype7". Each note type "hltype7N"
	 * returns the same colour as "hltypeN", so a type mapped by getNoteColorType keeps its colour;
	 * unknown types fall to white.
	 */
	public static int getNoteHighLightBgColor(String hlT) {
		if (hlT == null)
			hlT = "hltype7";
		if (hlT.equals("null"))
			hlT = "hltype7";
		if (hlT.isEmpty())
			hlT = "hltype7";

		switch (hlT) {
		case "hltype7":
			return Color.rgb(245, 151, 165);
		case "hltype1":
			return Color.rgb(204, 28, 78);
		case "hltype6":
			return Color.rgb(139, 197, 63);
		case "hltype3":
			return Color.rgb(245, 236, 75);
		case "hltype4":
			return Color.rgb(236, 41, 123);
		case "hltype5":
			return Color.rgb(0, 172, 236);
		case "hltype2":
			return Color.rgb(221, 134, 45);
		// NOTE
		case "hltype71":
			return Color.rgb(204, 28, 78);
		case "hltype72":
			return Color.rgb(221, 134, 45);
		case "hltype73":
			return Color.rgb(245, 236, 75);
		case "hltype74":
			return Color.rgb(236, 41, 123);
		case "hltype75":
			return Color.rgb(0, 172, 236);
		case "hltype76":
			return Color.rgb(139, 197, 63);
		default:
			return Color.WHITE;
		}
	}

	/**
	 * Opens the database from the application context on the first call, or after closeDatabase;
	 * once it is open, the context is ignored.
	 */
	public static BookMetadataManager getInstance(Context context) {
		if (bookmetadataInstance.db == null)
			bookmetadataInstance.openDatabase(context.getApplicationContext());
		return bookmetadataInstance;
	}

	/**
	 * Opens nothing, so db is still null unless openDatabase or the Context overload has run.
	 */
	public static BookMetadataManager getInstance() {
		return bookmetadataInstance;
	}
}
