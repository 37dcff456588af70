package com.sytarix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for ebook notes, highlights, book metadata and file paths. Every public method
 * opens the writable database and closes it before returning, so no connection is held between
 * calls. The open database object is shared, so these methods run one at a time.
 */
public class PNCSQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = Common.getRootPath() + "database_pnc.db";
	/**
	 * Raising this calls onUpgrade, which does nothing, so a schema change needs code there as
	 * well as in onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public PNCSQLiteHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version){
		super(context, name, factory, version);
		context.openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
	}
	
	/**
	 * Uses the fixed file name and version 1.
	 */
	public PNCSQLiteHelper(Context context){
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
		context.openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All IDs are TEXT primary keys. The insert methods below delete the existing row first,
		// so inserting again replaces the row instead of conflicting.
		String bookMetadata = "CREATE TABLE IF NOT EXISTS BOOK_METADATA (ID TEXT NOT NULL PRIMARY KEY, UUID TEXT NOT NULL, REVISION TEXT)";
		db.execSQL(bookMetadata);
		
		// Both page columns default to -1, the same value the reset methods write back. DELETED is
		// always written as 1 or 0.
		String note = "CREATE TABLE IF NOT EXISTS NOTE (ID TEXT NOT NULL PRIMARY KEY, SPIN_ID_REF TEXT, SC TEXT, EC TEXT, SO TEXT, EO TEXT, CAC TEXT, HLT TEXT, HIGHLIGHT_TEXT TEXT, INPUT_TEXT TEXT, LAST_MODIFIED INTEGER, DELETED BOOLEAN, METADATA_ID TEXT, PAGE_PORTRAIT INTEGER DEFAULT -1, PAGE_LANDSCAPE INTEGER DEFAULT -1)";
		db.execSQL(note);
		
		String highlight = "CREATE TABLE IF NOT EXISTS HIGHLIGHT (ID TEXT NOT NULL PRIMARY KEY, SPIN_ID_REF TEXT, SC TEXT, EC TEXT, SO TEXT, EO TEXT, CAC TEXT, HLT TEXT, HIGHLIGHT_TEXT TEXT, LAST_MODIFIED INTEGER, DELETED BOOLEAN, METADATA_ID TEXT, PAGE_PORTRAIT INTEGER DEFAULT -1, PAGE_LANDSCAPE INTEGER DEFAULT -1)";
		db.execSQL(highlight);
		
		// Maps an ebook ID to its file path, with at most one row per ID.
		String filedata = "CREATE TABLE IF NOT EXISTS FILE_DATA (ID TEXT NOT NULL PRIMARY KEY, PATH TEXT)";
		db.execSQL(filedata);
	}

	/**
	 * Empty: a version change leaves the existing tables and data as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Perform logout
	 */
	public synchronized void logout(){
		// Empties all four tables but keeps the schema.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("NOTE", null, null);
		db.delete("HIGHLIGHT", null, null);
		db.delete("BOOK_METADATA", null, null);
		db.delete("FILE_DATA", null, null);
		db.close();
	}
	
	// ---------------------------------------------------
	// -------- File Data Table Handler ------------------
	// ---------------------------------------------------
	
	/**
	 * Insert ebook file data into the database
	 * 
	 * @param _ebookID the ebook ID
	 * @param _path the ebook path
	 */
	public synchronized void insertFileData(String _ebookID, String _path) {
		SQLiteDatabase db = this.getWritableDatabase();
		 
	    // Deleting first turns the insert into a replace. Inserting an existing ID would hit the
	    // primary key, and insert() would return -1 without changing the row.
	    String insertQuery = "DELETE FROM " + "FILE_DATA" + " WHERE ID = ?";
	 
	    db.execSQL(insertQuery, new Object[] { _ebookID });
	    
		ContentValues values = new ContentValues();
		values.put("ID", _ebookID);
		values.put("PATH", _path);
		
		// insert data into the File Data table
		db.insert("FILE_DATA", null, values);
	    
		// closing database connection
	    db.close(); 
	}
	
	/**
	 * Find ebook file data by id
	 * 
	 * @param _ebookID the ebook ID
	 * 
	 * @return ebook path
	 */
	public synchronized String selectFileByID(String _ebookID) {
		// Stays null when no row matches. ID is the primary key, so the loop sees at most one
		// path.
		String values = null;
	    String selectQuery = "SELECT ID, PATH FROM FILE_DATA WHERE ID = ?";

	    SQLiteDatabase db = this.getWritableDatabase();
	    // String.valueOf turns a null ID into the text "null", which matches no row.
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(_ebookID) });
	    // looping through all rows, keeping the last path
	    if (cursor.moveToFirst()) {
	        do {
	        	values = cursor.getString(1);
	            
	        } while (cursor.moveToNext());
	    }
	    
	    // closing database connection
	    db.close();
	    
	    return values;
	}
	
	/**
	 * Delete ebook path
	 * 
	 * @param _ebookID the ebook ID
	 */
	public synchronized void deleteBookPath(String _ebookID) {
		String deleteQuery = "DELETE FROM FILE_DATA WHERE ID = ?";
		
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(deleteQuery, new Object[] { _ebookID });
	    
		// closing database connection
	    db.close(); 
	}
	
	// ---------------------------------------------------
	// ----------- Note Table Handler --------------------
	// ---------------------------------------------------
	
	/**
	 * insert the note into the database
	 * 
	 * @param _note Note object
	 * @param _ebookID the ebook ID
	 */
	public synchronized void insertNote(Note _note, String _ebookID){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Any SQL failure, including a duplicate ID from insertOrThrow, is swallowed, and finally
		// still closes the connection.
		try {
		    // delete all duplicate data in order to refresh the note
		    String insertQuery = "DELETE FROM " + "NOTE" + " WHERE ID = ?";
		 
		    db.execSQL(insertQuery, new Object[] { _note.getId() });
		    
			ContentValues values = new ContentValues();
			values.put("ID", _note.getSt().getId());
			values.put("SPIN_ID_REF", _note.getSt().getSpineIdRef());
			values.put("SC", _note.getSt().getSc());
			values.put("EC", _note.getSt().getEc());
			values.put("SO", _note.getSt().getSo());
			values.put("EO", _note.getSt().getEo());
			values.put("CAC", _note.getSt().getCAC());
			values.put("HLT", _note.getSt().getHlT());
			values.put("HIGHLIGHT_TEXT", _note.getSt().getText());
			values.put("INPUT_TEXT", _note.getInputContent());
			// The model holds a double that is truncated on storage, so 1500.9 is stored as 1500.
			values.put("LAST_MODIFIED", (long) _note.getSt().getLastModified());
			// Stored as 1 or 0. The readers treat any value other than "0" as deleted.
			values.put("DELETED", (_note.getSt().isDeleted()? 1: 0));
			values.put("METADATA_ID", _ebookID);
			values.put("PAGE_PORTRAIT", _note.getSt().getPageNumberPortrait());
			values.put("PAGE_LANDSCAPE", _note.getSt().getPageNumberLandscape());
			
			// insert data into the Note table
			db.insertOrThrow("NOTE", null, values);
		} catch (Exception e) {
			// SQL error
			return;
		} finally {
			// closing database connection
		    db.close();
		}
	}
	
	/**
	 * Update note landscape and portrait number
	 * 
	 * @param _note Note object
	 */
	public synchronized void updatePageNumberNote(Note _note){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Changes only the page columns of the row with this ID. If no row matches, nothing
		// changes.
		ContentValues values = new ContentValues();
		values.put("PAGE_PORTRAIT", _note.getSt().getPageNumberPortrait());
		values.put("PAGE_LANDSCAPE", _note.getSt().getPageNumberLandscape());
		
		// updating row
		db.update("NOTE", values, "ID = ?",new String[] { _note.getSt().getId() });
		db.close();
	}
	
	/**
	 * Update all notes landscape and portrait number to -1
	 * 
	 * @param _ebookID ebook ID
	 */
	public synchronized void resetPageNumberNotes(String _ebookID){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Puts every note of the book back to the column default of -1.
		ContentValues values = new ContentValues();
		values.put("PAGE_PORTRAIT", -1);
		values.put("PAGE_LANDSCAPE", -1);
		
		// updating row
		db.update("NOTE", values, "METADATA_ID = ?",new String[] { _ebookID });
		db.close();
	}
	
	/**
	 * Update note
	 * 
	 * @param _note Note object
	 */
	public synchronized void updateNote(Note _note){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Updates text, type, time and deleted flag only. Position and page columns keep their
		// stored values.
		ContentValues values = new ContentValues();
		values.put("HIGHLIGHT_TEXT", _note.getSt().getText());
		values.put("INPUT_TEXT", _note.getInputContent());
		values.put("HLT", _note.getHlType());
		values.put("LAST_MODIFIED", (long) _note.getSt().getLastModified());
		values.put("DELETED", (_note.getSt().isDeleted()? 1: 0));
		 
		// updating row
		db.update("NOTE", values, "ID = ?",new String[] { _note.getSt().getId() });
		db.close();
	}
	
	/**
	 * Find all notes by ebook ID
	 * 
	 * @param _ebookID ebook ID
	 */
	public synchronized NoteList selectNotes(String _ebookID){
		NoteList nList = new NoteList();
		
		// The select order fixes the cursor indexes below: 0 is INPUT_TEXT, and 1 to 13 are the
		// highlight fields.
		String selectQuery = "SELECT INPUT_TEXT, ID, SPIN_ID_REF, SC, EC, SO, EO, CAC, HLT, HIGHLIGHT_TEXT, LAST_MODIFIED, DELETED, PAGE_PORTRAIT, PAGE_LANDSCAPE FROM NOTE WHERE METADATA_ID = ?";
		
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(_ebookID) });
		
	    /* Check if at least one Result was returned. */
	    if (cursor.moveToFirst()) {
	    	do {
	    		Note _note = new Note();
	    		_note.setContent(cursor.getString(0));
	    		  
	    		Highlight _hl = new Highlight();
	    		_hl.setId(cursor.getString(1));
	    		_hl.setSpineIdRef(cursor.getString(2));
	    		_hl.setSc(cursor.getString(3));
	    		_hl.setEc(cursor.getString(4));
	    		_hl.setSo(cursor.getString(5));
	    		_hl.setEo(cursor.getString(6));
	    		_hl.setCAC(cursor.getString(7));
	    		_hl.setHlT(cursor.getString(8));
	    		_hl.setText(cursor.getString(9));
	    		// Read as text and parsed, so a stored 1500 becomes 1500.0. A NULL value here
	    		// makes parseDouble throw.
	    		_hl.setLastModified(Double.parseDouble(cursor.getString(10)));
	    		// Only "0" means not deleted. Any other value, such as "1", means deleted.
	    		_hl.setDeleted(cursor.getString(11).equals("0")? false: true);
	    		_hl.setPageNumberPortrait(cursor.getInt(12));
	    		_hl.setPageNumberLandscape(cursor.getInt(13));
	    		  
	    		_note.setSt(_hl);
	    		  
	    		nList.addNote(_note);
	    	} while (cursor.moveToNext());
	    }
	    db.close();
	    return nList;
	}
	
	// ---------------------------------------------------
	// ----------- Highlight Table Handler ---------------
	// ---------------------------------------------------
	
	/**
	 * insert highlight data into the database
	 * 
	 * @param _highlight Highlight Object
	 * @param _ebookID ebook ID
	 */
	public synchronized void insertHighlight(Highlight _highlight, String _ebookID) {
	    // db = writable mode
	    SQLiteDatabase db = this.getWritableDatabase();
	    
	    try {
	    	// A highlight with a null or empty ID is skipped, and nothing is written.
	    	if (_highlight.getId() != null && !_highlight.getId().isEmpty()) {
	    		// delete all duplicate data in order to refresh the highlight
			    String insertQuery = "DELETE FROM " + "HIGHLIGHT" + " WHERE ID = ?";
			 
			    db.execSQL(insertQuery, new Object[] { _highlight.getId() });
			    
			    
				ContentValues values = new ContentValues();
				values.put("ID", _highlight.getId());
				values.put("SPIN_ID_REF", _highlight.getSpineIdRef());
				values.put("SC", _highlight.getSc());
				values.put("EC", _highlight.getEc());
				values.put("SO", _highlight.getSo());
				values.put("EO", _highlight.getEo());
				values.put("CAC", _highlight.getCAC());
				values.put("HLT", _highlight.getHlT());
				values.put("HIGHLIGHT_TEXT", _highlight.getText());
				values.put("LAST_MODIFIED", (long) _highlight.getLastModified());
				values.put("DELETED", (_highlight.isDeleted()? 1: 0));
				values.put("METADATA_ID", _ebookID);
				values.put("PAGE_PORTRAIT", _highlight.getPageNumberPortrait());
				values.put("PAGE_LANDSCAPE", _highlight.getPageNumberLandscape());
				
				// insert data into the Highlight table
				db.insert("HIGHLIGHT", null, values);
	    	}
		} catch (Exception e) {
			// SQL error
			return;
		} finally {
			// closing database connection
		    db.close(); 
		}
	}
	
	/**
	 * Update hightlight landscape and portrait number
	 * 
	 * @param _highlight Highlight object
	 */
	public synchronized void updatePageNumberHighlight(Highlight _highlight){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("PAGE_PORTRAIT", _highlight.getPageNumberPortrait());
		values.put("PAGE_LANDSCAPE", _highlight.getPageNumberLandscape());
		
		// updating row
		db.update("HIGHLIGHT", values, "ID = ?",new String[] { _highlight.getId() });
		db.close();
	}
	
	/**
	 * Update all highlights landscape and portrait number to -1
	 * 
	 * @param _ebookID ebook ID
	 */
	public synchronized void resetPageNumberHighlights(String _ebookID){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Puts every highlight of the book back to the column default of -1.
		ContentValues values = new ContentValues();
		values.put("PAGE_PORTRAIT", -1);
		values.put("PAGE_LANDSCAPE", -1);
		
		// updating row
		db.update("HIGHLIGHT", values, "METADATA_ID = ?",new String[] { _ebookID });
		db.close();
	}
	
	
	/**
	 * Update hightlight
	 * 
	 * @param _highlight Highlight object
	 */
	public synchronized void updateHighlight(Highlight _highlight){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Updates type, text, time and deleted flag only. Position and page columns are kept.
		ContentValues values = new ContentValues();
		values.put("HLT", _highlight.getHlT());
		values.put("HIGHLIGHT_TEXT", _highlight.getText());
		values.put("LAST_MODIFIED", (long) _highlight.getLastModified());
		values.put("DELETED", (_highlight.isDeleted()? 1: 0));
		 
		// updating row
		db.update("HIGHLIGHT", values, "ID = ?",new String[] { _highlight.getId() });
		db.close();
	}
	
	// ---------------------------------------------------
	// --------- Book Metadata Handler -------------------
	// ---------------------------------------------------
	
	/**
	 * insert bookmetadata into the database
	 * 
	 * @param _bookMetadata BookMetadata object
	 */
	public synchronized void insertBookMetadata(BookMetadata _bookMetadata){
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {
			// delete all duplicate data in order to refresh the book metadata
		    String insertQuery = "DELETE FROM " + "BOOK_METADATA" + " WHERE ID = ?";
		 
		    // Keyed by the associate ID. A failure is swallowed, and finally still closes the
		    // connection.
		    db.execSQL(insertQuery, new Object[] { _bookMetadata.getAssociateId() });
			
			ContentValues values = new ContentValues();
			values.put("ID", _bookMetadata.getAssociateId());
			values.put("UUID", _bookMetadata.getUUID());
			values.put("REVISION", _bookMetadata.getEpubRevision());
			db.insert("BOOK_METADATA", null, values);
		} catch (Exception e) {
			// SQL error
			return;
		} finally {
		    db.close(); 
		}
	}
	
	// ---------------------------------------------------
	// ------------- Highlight Handler -------------------
	// ---------------------------------------------------
	
	/**
	 * Find all highlight by ebook ID
	 * 
	 * @param _ebookID ebook ID
	 * 
	 * @return HightlightList Object
	 */
	public synchronized HightlightList selectHighlights(String _ebookID){
		HightlightList hlList = new HightlightList();
		
		// The indexes below follow this select order, starting at 0 with ID.
		String selectQuery = "SELECT ID, SPIN_ID_REF, SC, EC, SO, EO, CAC, HLT, HIGHLIGHT_TEXT, LAST_MODIFIED, DELETED, PAGE_PORTRAIT, PAGE_LANDSCAPE FROM HIGHLIGHT WHERE METADATA_ID = ?";
		
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(_ebookID) });
	    
		// Cursor and connection are closed in finally on both the normal and the failing path.
		try {
			/* Check if at least one Result was returned. */
		      if (cursor.moveToFirst()) {
		    	  do {
		    		  Highlight _hl = new Highlight();
		    		  _hl.setId(cursor.getString(0));
		    		  _hl.setSpineIdRef(cursor.getString(1));
		    		  _hl.setSc(cursor.getString(2));
		    		  _hl.setEc(cursor.getString(3));
		    		  _hl.setSo(cursor.getString(4));
		    		  _hl.setEo(cursor.getString(5));
		    		  _hl.setCAC(cursor.getString(6));
		    		  _hl.setHlT(cursor.getString(7));
		    		  _hl.setText(cursor.getString(8));
		    		  _hl.setLastModified(Double.parseDouble(cursor.getString(9)));
		    		  _hl.setDeleted(cursor.getString(10).equals("0")? false: true);
		    		  _hl.setPageNumberPortrait(cursor.getInt(11));
		    		  _hl.setPageNumberLandscape(cursor.getInt(12));
		    		  
		    		  hlList.addHighlight(_hl);
		    	  } while (cursor.moveToNext());
		      }
		} catch (Exception e) {
			// return what was read so far
		} finally {
			cursor.close();
		    db.close(); 
		}
	    
	    return hlList;
	}
	
	/**
	 * Select all the book metadata in the database
	 * 
	 * @return list of BookMetadata objects
	 */
	public synchronized List<BookMetadata> selectAllBookMetadatas(){
		// Empty when the table is empty or the first row fails. On a failure midway, it holds the
		// books read so far.
		List<BookMetadata> allBook = new ArrayList<BookMetadata>();
		
		String selectQuery = "SELECT UUID, REVISION FROM BOOK_METADATA";
		
		// db = writable mode
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
	    
		try {
			// Check if at least one Result was returned.
		      if (cursor.moveToFirst()) {
		    	  do {
		    		  
		    		  BookMetadata bm = new BookMetadata();
		    		  bm.setUUID(cursor.getString(0));
		    		  bm.setEpubRevision(cursor.getString(1));
		    		  
		    		  NoteList nList = selectNotes(bm.getAssociateId());
		    		  bm.setNoteList(nList);
		    		  
		    		  HightlightList hlList = selectHighlights(bm.getAssociateId());
		    		  bm.setHlList(hlList);
		    		  
		    		  allBook.add(bm);
		    	  } while (cursor.moveToNext());
		      }
		} catch (Exception e) {
			return allBook;
		} finally {
			cursor.close();
		    db.close(); 
		}
	    
	    return allBook;
	}
}
