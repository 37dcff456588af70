/*
 * Keeps cached streams as files named key plus ".cache" in one directory, which the constructor
 * creates if it is missing. put copies a stream into the file that createNew names, replacing any
 * earlier file. get returns that same file only when it exists, and null otherwise. getKeySet
 * lists the directory's file names.
 */
package com.lantemex;

import com.valmerel.ICache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class FileCache implements ICache<File> {
	File storage;

	public FileCache(File parent) {
		storage = parent;
		if (!storage.exists()) {
			storage.mkdirs();
		}
	}

	@Override
	public void put(String key, InputStream in) {
		File des = createNew(key);
		try {
			// Deleting first means createNewFile always starts from an empty file instead of
			// leaving old bytes behind.
			if (des.exists())
				des.delete();
			des.createNewFile();
			OutputStream out = new FileOutputStream(des);
			writeStream(in, out);
			in.close();
			out.close();
		} catch (Exception e) {
			// Failures are only logged; a partly written file is deleted, so get never returns it.
			e.printStackTrace();
			des.delete();
		}
	}

	private static void writeStream(InputStream in, OutputStream out)
			throws IOException {
		// Copies in 4096-byte chunks and writes only the count read, so a short last chunk adds no
		// stale buffer bytes.
		byte[] buffer = new byte[1024 * 4];
		int readBytes = 0;
		while ((readBytes = in.read(buffer)) > 0) {
			out.write(buffer, 0, readBytes);
		}
	}

	@Override
	public File get(String key) {
		if (key == null || storage == null)
			return null;

		File p = new File(storage, createFileName(key));
		if (!p.exists()) {
			p = null;
		}
		return p;
	}

	/**
	 * For example, key "abc" becomes "abc.cache"; get and createNew both rely on this same
	 * mapping.
	 */
	private String createFileName(String key) {
		return key + ".cache";
	}

	@Override
	public List<String> getKeySet() {
		// list() yields null when the directory is missing or unreadable
		String[] names = storage == null ? null : storage.list();
		// Names come back with the ".cache" suffix, so key "a" is listed as "a.cache".
		return Arrays.asList(names == null ? new String[0] : names);
	}

	@Override
	public File createNew(String key) {
		return new File(storage, createFileName(key));
	}

	public File getStorage() {
		return storage;
	}

}
