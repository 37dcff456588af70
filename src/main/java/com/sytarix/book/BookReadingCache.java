/*
 * Keeps per-book reading records (epub id, time, percent, a last-hit string and a miss count) in a
 * JSON file named ".opened" under Common.getRootPath(). readBookReadingCached loads the list, or
 * an empty one on any failure. Each save method finds a record by epub_id and changes one field,
 * or appends a new record when none matches, then rewrites the whole file. Gson handles only
 * fields marked @Expose, under their SerializedName keys.
 */
package com.sytarix.book;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.util.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BookReadingCache {
	public class BookReading {
		@SerializedName("epub_id")
		@Expose
		public String epub_id;
		
		@SerializedName("time")
		@Expose
		public long time;
		
		@SerializedName("percent")
		@Expose
		public float percent;
		
		@SerializedName("lasthit")
		@Expose
		public String lasthit;
		
		@SerializedName("lasthitnotupdate")
		@Expose
		public int lasthitnotupdate;
		
		/**
		 * A missing or mistyped key throws out of the try and stops the remaining assignments,
		 * leaving those fields at zero or null; the exception is swallowed.
		 */
		public BookReading(JSONObject jsonobj) {
			try {
				this.epub_id = jsonobj.getString("epub_id");
				this.time = jsonobj.getLong("time");
				this.percent = (float)jsonobj.getDouble("percent");
				this.lasthit = jsonobj.getString("lasthit");
				this.lasthitnotupdate = jsonobj.getInt("lasthitnotupdate");
			} catch(Exception e) {
				
			}
		}
		
		public BookReading(String id, long time, float percent) {
			this.epub_id = id;
			this.time = time;
			this.percent = percent;
			// lasthit holds the current day as a two-digit month, a two-digit day and a four-digit
			// year, formatted with the US locale.
			this.lasthit = new SimpleDateFormat("MMddyyyy", Locale.US).format(new Date());
			lasthitnotupdate = 0;
		}
	}
	
	@SerializedName("listReading")
	@Expose
	public List<BookReading> listReading = new ArrayList<BookReading>();
	
	/**
	 * Refreshes only time on an existing record; a new record starts with percent 0 and a miss
	 * count of 0.
	 */
	public void saveNewReading(String epub_id) {
		boolean bexist = false;
		if(listReading != null)
			for(int i = 0; i < listReading.size(); ++i)
				if(listReading.get(i).epub_id.equals(epub_id)) {
					bexist = true;
					// time is milliseconds since the epoch, taken from Date.
					listReading.get(i).time = new Date().getTime();
					break;
				}
		if(bexist == false) {
			listReading.add(new BookReading(epub_id, new Date().getTime(), 0));
		}
		saveBookReadingCached();
	}
	
	/**
	 * Sets lasthit to today's string; for an unknown id, the new record's constructor already sets
	 * lasthit to today.
	 */
	public void saveLastUpdateHit(String epub_id) {
		boolean bexist = false;
		if(listReading != null)
			for(int i = 0; i < listReading.size(); ++i)
				if(listReading.get(i).epub_id.equals(epub_id)) {
					bexist = true;
					listReading.get(i).lasthit = new SimpleDateFormat("MMddyyyy", Locale.US).format(new Date());
					break;
				}
		if(bexist == false) {
			listReading.add(new BookReading(epub_id, new Date().getTime(), 0));
		}
		saveBookReadingCached();
	}
	
	public void saveMissedHit(String epub_id, int hitmiss) {
		boolean bexist = false;
		if(listReading != null)
			for(int i = 0; i < listReading.size(); ++i)
				if(listReading.get(i).epub_id.equals(epub_id)) {
					bexist = true;
					// The miss count is replaced with hitmiss, not added to.
					listReading.get(i).lasthitnotupdate = hitmiss;
					break;
				}
		if(bexist == false) {
			BookReading reading = new BookReading(epub_id, new Date().getTime(), 0);
			reading.lasthitnotupdate = hitmiss;
			listReading.add(reading);
		}
		saveBookReadingCached();
	}
	
	public void saveNewReadingPercent(String epub_id, float percent) {
		boolean bexist = false;
		if(listReading != null)
			for(int i = 0; i < listReading.size(); ++i)
				if(listReading.get(i).epub_id.equals(epub_id)) {
					bexist = true;
					// Only percent changes on an existing record; its time is left as it was.
					listReading.get(i).percent = percent;
					break;
				}
		if(bexist == false) {
			listReading.add(new BookReading(epub_id, new Date().getTime(), percent));
		}
		saveBookReadingCached();		
	}
	
	
	/**
	 * Returns an empty cache when the file yields nothing or when reading or parsing throws, so
	 * callers never receive null.
	 */
	public static BookReadingCache readBookReadingCached() {
		BookReadingCache rs = null;
		try {
			String reading_path = Common.getRootPath() + ".opened";
			String readingData = Common.readTextFromFilePath(reading_path);
			
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.excludeFieldsWithoutExposeAnnotation();
			Gson gson = gsonBuilder.create();
			rs = gson.fromJson(readingData, BookReadingCache.class);
			
			if(rs == null) { // nothing cached yet
				rs = new BookReadingCache();
			}
		} catch (Exception e) {
			rs = new BookReadingCache();
		}
		
		return rs;
	}
	
	/**
	 * Serialises and writes the full list on every call, replacing the file's previous contents as
	 * far as Common.saveTextToFile does.
	 */
	public void saveBookReadingCached() {
		String reading_path = Common.getRootPath() + ".opened";		
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.excludeFieldsWithoutExposeAnnotation();
		Gson gson = gsonBuilder.create();
		String saveData = gson.toJson(this);
		Common.saveTextToFile(reading_path, saveData, false);
	}
}
