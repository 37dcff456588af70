/*
 * Holds application-wide state in one eagerly created singleton: the application context,
 * orientation flag, social kit and downloaded-ebook listeners. Server addresses are built from the
 * site base plus an enum constant's name. setApplicationContext must run before getSiteUrl or
 * getApiUrl whenever the "komo.server" property is unset, since the fallback reads a string
 * resource through that context. Listeners live in a copy-on-write list, so they can be added or
 * removed while notifyEbookDownloaded is iterating.
 */
package com.sytarix.book;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.sytarix.komo.R;
import com.sytarix.util.social.GooglePlusKit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application wide state: the application context, server addresses, orientation, the social kit
 * and the listeners told when an ebook finished downloading.
 */
public class AppManager {

	/**
	 * Server endpoints; the address of one is getSiteUrl() + "api/" + its name.
	 */
	public enum URLs {
		/**
		 * The constant's name is itself the last path segment, so renaming a constant changes the
		 * address it requests.
		 */
		URL_LOGIN,
		URL_REGISTER,
		URL_DEREGISTER,
		URL_CHANGE_PASS,
		URL_FORGOT_PASSWORD,
		URL_UPDATE_HIT,
		URL_GETACCOUNTINFO,
		URL_GETUSERSTATUS,
		URL_GETLASTEST_VERSION,
		URL_GETLASTEST_USERNAME,
		URL_REG_PUSHID,
		URL_BOOK_LIST,
		URL_REMOVE_BOOK,
		URL_DOWNLOADBOOK,
		URL_DOWNLOADBOOK_NOCACHE,
		URL_SYNC_METADATA,
		URL_HOTHOT,
		URL_COMMENT_LIST,
		URL_COMMENT_CREATE,
		URL_DEVICE_LIST,
		URL_DEVICE_ACTIVE,
		URL_COUPON,
		URL_RECHARGE_KOMO_CARD,
		URL_RECHARGE_MOBI_CARD,
		URL_CHALLENGE_GET,
		URL_CHALLENGE_STATUS,
		URL_CHALLENGE_CREATE,
		URL_CHALLENGE_CLOSE,
		URL_CHALLENGE_CANCEL,
		/**
		 * STORE_ constants follow the same rule, under the same "api/" prefix.
		 */
		STORE_HOME,
		STORE_BEST_SELLER,
		STORE_BOOK_FREE,
		STORE_BOOK_SEARCH,
		STORE_BOOK_DETAIL,
		STORE_BOOK_AUTHOR,
		STORE_BOOK_PUBLISHER,
		STORE_BOOK_BY_CATEGORY,
		STORE_BOOK_FROM_BANNER,
		STORE_GET_CATEGORY,
		STORE_GET_CATEGORY_BY_AUTHOR,
		STORE_GET_CATEGORY_BY_PUBLISHER,
		STORE_BUY_BOOK,
		STORE_BUY_FREE,
		STORE_RENT_BOOK,
		STORE_REG_SUBSCRIBER,
		STORE_ONE_PAY_START,
		STORE_TRANS_HISTORY,
		STORE_FAQ
	}

	public interface IAppEbookEnventListener {
		void onDownloadedEbook(BookDetail bookDetail);
	}

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final AppManager instance = new AppManager();

	private Context applicationContext;
	private boolean portraitMode = true;
	private GooglePlusKit googleKit;
	private final List<IAppEbookEnventListener> ebookListeners = new CopyOnWriteArrayList<IAppEbookEnventListener>();

	public static AppManager getInstance() {
		return instance;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context context) {
		// Keeps the application context rather than an activity, falling back to the given context
		// when getApplicationContext returns null.
		applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The base address: the system property "komo.server" when set, else the server_url string.
	 */
	public String getSiteUrl() {
		String url = System.getProperty("komo.server");
		if (url == null || url.isEmpty()) {
			url = applicationContext.getString(R.string.server_url);
		}
		// Ensures a single trailing slash before "api/" is appended. For example, a base of
		// "server" becomes "server/", and getApiUrl(URL_LOGIN) gives "server/api/URL_LOGIN".
		return url.endsWith("/") ? url : url + "/";
	}

	public String getApiUrl(URLs url) {
		return getSiteUrl() + "api/" + url.name();
	}

	public boolean isDebugMode() {
		// Returns false until a context has been set.
		return applicationContext != null
				&& (applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public boolean isPortratiMode() {
		return portraitMode;
	}

	public void setPortratiMode(boolean portrait) {
		portraitMode = portrait;
	}

	public void setUpSocial(Context context) {
		// Only the first call's context is used; later calls do nothing until disposeSocial clears
		// the kit.
		if (googleKit == null) {
			googleKit = new GooglePlusKit(context);
		}
	}

	public void disposeSocial() {
		if (googleKit != null) {
			googleKit.dispose();
			googleKit = null;
		}
	}

	public GooglePlusKit getGoogleKit() {
		return googleKit;
	}

	public void addEbookDownloadedListener(IAppEbookEnventListener listener) {
		ebookListeners.add(listener);
	}

	public void removeEbookDownloadedListener(IAppEbookEnventListener listener) {
		ebookListeners.remove(listener);
	}

	/**
	 * Tells every listener that the book finished downloading; may be called off the UI thread.
	 */
	public void notifyEbookDownloaded(BookDetail bookDetail) {
		// Iterates over a snapshot of the list, and each listener runs on the caller's thread.
		for (IAppEbookEnventListener listener : ebookListeners) {
			listener.onDownloadedEbook(bookDetail);
		}
	}
}
