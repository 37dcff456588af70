package com.sytarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.model.SessionInfo;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Shared helpers: preferences, the app's folders and files, network state, sizes and the
 * downloaded book files.
 *
 * Folders (under the app's files dir): getRootPath() holds the book files, one folder per book
 * (getEpubIdFolderPath) and the lists kept beside them; getStaticDataPath() holds the member's
 * cached data and, in "data/", the store cache.
 */
public class Common {
	public static final String TWITTER_CONSUMER_KEY = setting(R.string.twitter_consumer_key);
	public static final String TWITTER_CONSUMER_SECRET = setting(R.string.twitter_consumer_secret);
	public static final String TWITTER_CALLBACK_URL = setting(R.string.twitter_callback_url);

	private static final String DOWNLOADED_LIST = ".downloadedEpubs";

	private static String setting(int resId) {
		Context context = AppManager.getInstance().getApplicationContext();
		return context == null ? "" : context.getString(resId);
	}

	// ============ preferences

	public static void savePreferences(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static String readPreferences(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	/**
	 * Counts the keys not yet remembered as seen in the comma-separated preference. With
	 * markAsRead, every key is remembered as seen first, so the count is then 0.
	 */
	public static int countUnseen(Context context, String pref, List<String> keys, boolean markAsRead) {
		Set<String> seen = new LinkedHashSet<String>(Arrays.asList(readPreferences(context, pref, "").split(",")));
		seen.remove("");
		int count = 0;
		for (String key : keys) {
			if (markAsRead) seen.add(key);
			else if (!seen.contains(key)) count++;
		}
		if (markAsRead) savePreferences(context, pref, TextUtils.join(",", seen));
		return count;
	}

	// ============ paths

	private static String folder(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		return path;
	}

	private static String filesDir() {
		return AppManager.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
	}

	public static String getRootPath() {
		return folder(filesDir() + "/books/");
	}

	public static String getEpubIdFolderPath(String epubId) {
		return folder(getRootPath() + epubId + "/");
	}

	public static String getStaticDataPath() {
		return folder(filesDir() + "/static/");
	}

	/**
	 * The member's book data (reading states, bookmarks, book list) kept beside the store cache.
	 */
	public static String getBookDataPath() {
		return getStaticDataPath();
	}

	public static String getBooklistOffline() {
		return readTextFromFilePath(getStaticDataPath() + SessionInfo.memberid + "_booklist.json");
	}

	// ============ text files

	public static void saveTextToFile(String filePath, String text, boolean append) {
		try {
			FileUtils.writeStringToFile(new File(filePath), text, "UTF-8", append);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "" when the file is missing or unreadable.
	 */
	public static String readTextFromFilePath(String filePath) {
		try {
			File file = new File(filePath);
			return file.isFile() ? FileUtils.readFileToString(file, "UTF-8") : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void saveTextToFileInRootPath(String fileName, String text, boolean append) {
		saveTextToFile(getRootPath() + fileName, text, append);
	}

	public static String readContentFileInRootPath(String fileName) {
		return readTextFromFilePath(getRootPath() + fileName);
	}

	public static String readTextFromFile(String fileName) {
		return readContentFileInRootPath(fileName);
	}

	public static void saveTextToFileInEpubIdFolder(String fileName, String epubId, String text, boolean append) {
		saveTextToFile(getEpubIdFolderPath(epubId) + fileName, text, append);
	}

	public static String readTextFromFileInEpubIdFolder(String fileName, String epubId) {
		return readTextFromFilePath(getEpubIdFolderPath(epubId) + fileName);
	}

	/**
	 * Writes the stream to folder + fileName, creating the folder.
	 */
	public static void saveToFile(InputStream in, String folder, String fileName) {
		try {
			File file = new File(folder + fileName);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			IOUtils.copy(in, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveToFile(Bitmap bitmap, Bitmap.CompressFormat format, String filePath) {
		try {
			OutputStream out = new FileOutputStream(filePath);
			bitmap.compress(format, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a file or a folder with everything in it.
	 */
	public static void doDeleteData(String path) {
		deleteRecursive(new File(path));
	}

	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteRecursive(child);
		}
		file.delete();
	}

	// ============ store cache

	/**
	 * The last path part of an address, e.g. "STORE_HOME" for ".../api/STORE_HOME".
	 */
	public static String getUrlFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static void saveCacheStoreData(String fileName, String data) {
		saveTextToFile(folder(getStaticDataPath() + "data/") + fileName, data, false);
	}

	public static String readCacheStoreData(String fileName) {
		return readTextFromFilePath(getStaticDataPath() + "data/" + fileName);
	}

	// ============ device

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isDeviceOnline(Context context) {
		return checkInternetConnection(context);
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int pxToDp(Context context, int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static String getAppVersionName() {
		Context context = AppManager.getInstance().getApplicationContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Free bytes on the storage holding the books.
	 */
	public static long getAvailableDiskSpace() {
		return new StatFs(getRootPath()).getAvailableBytes();
	}

	public static String genUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Drops the Vietnamese accents, e.g. "Đường sách" gives "Duong sach".
	 */
	public static String convertStringVietnamese(String text) {
		if (text == null)
			return "";
		String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return s.replace('đ', 'd').replace('Đ', 'D');
	}

	/**
	 * The direct children of a view group; empty for any other view.
	 */
	public static List<View> getAllChildren(View view) {
		List<View> children = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				children.add(group.getChildAt(i));
		}
		return children;
	}

	// ============ book files

	/**
	 * Opens a downloaded book. The file holds the epub as Base64 text, Blowfish encrypted with the
	 * member's private key. With inMemory the plain text is kept in memory only, otherwise it goes
	 * through a temporary file in the cache dir. Null when the file can't be read or decrypted.
	 */
	public static InputStream decryptBook(String filePath, String privateKey, String epubId, Context context, boolean inMemory) {
		try {
			XBlowfish blowfish = new XBlowfish(privateKey);
			if (inMemory) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				blowfish.decrypt(privateKey, new FileInputStream(filePath), out);
				return new Base64InputStream(new ByteArrayInputStream(out.toByteArray()));
			}
			File temp = new File(context.getCacheDir(), epubId + ".tmp");
			blowfish.decrypt(privateKey, new FileInputStream(filePath), new FileOutputStream(temp));
			return new Base64InputStream(new FileInputStream(temp));
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when the downloaded file in the root path has exactly the given size in bytes.
	 */
	public static boolean compareFileSize(String fileName, String fileSize) {
		try {
			return new File(getRootPath() + fileName).length() == Long.parseLong(fileSize.trim());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Deletes the book file and takes it off the downloaded list.
	 */
	public static void deleteDownlodedFile(String epubId, Context context) {
		doDeleteData(getRootPath() + epubId + ".epub");
		StringBuilder kept = new StringBuilder();
		for (String name : readContentFileInRootPath(DOWNLOADED_LIST).split(",")) {
			if (!name.isEmpty() && !name.equals(epubId + ".epub"))
				kept.append(name).append(',');
		}
		saveTextToFileInRootPath(DOWNLOADED_LIST, kept.toString(), false);
	}

	/**
	 * Removes a book from the device: its folder (chapters, state, revision) and its file.
	 */
	public static void cleanCachedIfRemoveEpub(String epubId) {
		doDeleteData(getEpubIdFolderPath(epubId));
		deleteDownlodedFile(epubId, null);
	}

	public static void RemoveEbook(String epubId, Context context) {
		cleanCachedIfRemoveEpub(epubId);
	}

	// ============ notes and highlights

	/**
	 * Sends the member's notes and highlights to the server as XML and merges the XML it answers
	 * into the database.
	 */
	public static synchronized void syncMetadata(PNCSQLiteHelper db) {
		if (db == null || SessionInfo.memberid.isEmpty())
			return;
		XMLHandler local = new XMLHandler();
		local.arrBookData.bookMetadata = db.selectAllBookMetadatas();

		Handler handler = new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.URL_SYNC_METADATA));
		handler.addNameValuePair("member_id", SessionInfo.memberid);
		handler.addNameValuePair("metadata", local.toString());
		if (handler.execute() && "0".equals(handler.getValue("error_code"))) {
			XMLHandler remote = new XMLHandler();
			remote.deserialize(handler.getValue("metadata"));
			local.merge(db, remote);
		}
	}
}
