/*
 * Builds the user's book list from the server or a cached copy, downloads encrypted EPUB files,
 * and prepares each downloaded book for reading by generating chapter HTML and saving a cached
 * reading state. getListBooks and getListBookOffline parse a JSON book list, skip expired entries,
 * and mark a book downloaded when its id appears in the .downloadedEpubs file. downloadAll and
 * download queue DownloadBookTask objects in the static bookTasks list, and startTask runs them
 * through Invoker; when a task ends, the next unstarted task at the head of the list is started.
 * Each task fetches the file, checks its size, records it, then calls InitEpub, which spreads
 * chapter generation over six threads and writes the result as JSON to .bookstate. The status
 * methods report progress to callers by reading bookTasks.
 */
package com.sytarix.book;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valmerel.IProgressWatcher;
import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.sytarix.fcm.FcmFirebaseMessagingService;
import com.sytarix.komo.MainActivity;
import com.sytarix.komo.R;
import com.sytarix.komo.RenderActivity;
import com.sytarix.model.AccountInfo;
import com.sytarix.model.AccountInfoResult;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Bookmark;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookManager {
	/**
	 * Word total for the book being generated. InitEpub resets it, and its worker threads add to
	 * it while holding this manager's lock.
	 */
	private int totalWord =  0;
	/**
	 * Set by InitEpub and read by its worker threads, which generate HTML through it.
	 */
	private GenBookChapterHTML genBookChapter = null;
	private GenChapter genChapter = null;
	
	/**
	 * Book kept by setSelectEpub. getSelectEpub returns it only when the requested id matches,
	 * ignoring case; otherwise it returns null.
	 */
	private BookDetail selectingEpub = null;
	public void setSelectEpub(BookDetail epub){
		selectingEpub = epub;
	}
	
	public BookDetail getSelectEpub(String epubId) {		
		if (selectingEpub != null && selectingEpub.getId().equalsIgnoreCase(epubId))
			return selectingEpub;
		else return null;
	}
	
	/**
	 * Shared instance. Download tasks call InitEpub on their own new BookManager, so each
	 * generation uses its own totalWord and generators.
	 */
	private static final BookManager bookInstance = new BookManager();
	/**
	 * Download queue shared by all static methods. The head is the task being run or about to run,
	 * and finished tasks are removed from it.
	 */
	private static List<DownloadBookTask> bookTasks = new ArrayList<DownloadBookTask>();

	public static BookManager getInstance() {
		return bookInstance;
	}

	/**
	 * When this is not a first login and a connection exists, the list is downloaded and cached
	 * through BookBought. A null or empty result falls back to the cached copy. Returns null when
	 * no list can be parsed, otherwise the list of unexpired books.
	 */
	public static ArrayList<BookDetail> getListBooks(Context mcontext, boolean isFirstLogin) {
		ArrayList<BookDetail> arr = new ArrayList<BookDetail>();
		JSONArray jarray = null;
		if (!isFirstLogin) {
			if (Common.checkInternetConnection(mcontext)) {
				BookBought bb = new BookBought(SessionInfo.memberid);
				jarray = bb.downloadAndCacheBookList();
			}
		}

		if (jarray == null || (jarray != null && jarray.length() == 0)) {
			try {
				String jsonBooklist = Common.getBooklistOffline();
				// On a first login with nothing cached, the method calls itself once with
				// isFirstLogin false. That call does not take this branch again, so the recursion
				// stops.
				if (isFirstLogin && jsonBooklist.isEmpty()) {
					// no cached list yet: load it from the server instead
					arr = getListBooks(mcontext, false);
					return arr;
				}
				
				// A cached string that does not parse is caught below, which leaves jarray null
				// and makes the method return null.
				jarray = new JSONArray(jsonBooklist);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (jarray == null)
			arr = null;
		else {
			// The file holds entries such as "a.epub,b.epub,". Adding a leading comma gives
			// ",a.epub,b.epub,", so id "b" matches ",b.epub," but id "ab" does not.
			String sDownloadedEpubs = Common.readContentFileInRootPath(".downloadedEpubs");
			for (int i = 0; i < jarray.length(); i++) {
				try {
					JSONObject jsonobj = jarray.getJSONObject(i);
					BookDetail epub = new BookDetail(jsonobj);
					// Expired books have their cached data cleaned and are left out of the result.
					if (epub.isExpired()) {
						Common.cleanCachedIfRemoveEpub(epub.getId());
						continue;
					}
					
					// Matches a whole entry of the comma-separated list written by saveEpub.
					if (("," + sDownloadedEpubs).contains("," + epub.getId() + ".epub,")) epub.setDownloaded(true);
					else epub.setDownloaded(false);
					
					if (epub.isDownloaded()) {
						// The current revision comes from the .revision file that saveEpub writes.
						// Empty text leaves the revision that was parsed from JSON.
						String text = Common.readTextFromFileInEpubIdFolder(".revision", epub.getId());
						if (!text.isEmpty()) epub.setCurrentRevision(text);
					}									
					
					// A failure on one entry is caught below and skips only that entry.
					arr.add(epub);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return arr;
	}
	
	/**
	 * Same parsing as getListBooks, but it reads only the cached list. When nothing is cached, it
	 * loads the list from the server through getListBooks(false).
	 */
	public static ArrayList<BookDetail> getListBookOffline(Context mcontext) {
		ArrayList<BookDetail> arr = new ArrayList<BookDetail>();
		JSONArray jarray = null;
		
		String jsonBooklist = Common.getBooklistOffline();
		if (jsonBooklist.isEmpty()) {
			// no cached list yet: load it from the server instead
			arr = getListBooks(mcontext, false);
			return arr;
		}
		
		try {
			jarray = new JSONArray(jsonBooklist);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (jarray == null)
			arr = null;
		else {
			String sDownloadedEpubs = Common.readContentFileInRootPath(".downloadedEpubs");
			for (int i = 0; i < jarray.length(); i++) {
				try {
					JSONObject jsonobj = jarray.getJSONObject(i);
					BookDetail epub = new BookDetail(jsonobj);
					if (epub.isExpired()) {
						Common.cleanCachedIfRemoveEpub(epub.getId());
						continue;
					}
					
					if (("," + sDownloadedEpubs).contains("," + epub.getId() + ".epub,")) epub.setDownloaded(true);
					else epub.setDownloaded(false);
					
					if (epub.isDownloaded()) {
						String text = Common.readTextFromFileInEpubIdFolder(".revision", epub.getId());
						if (!text.isEmpty()) epub.setCurrentRevision(text);
					}
					
					arr.add(epub);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return arr;
	}

	/**
	 * 
	 * @param detail
	 * @return true nếu đang Download
	 */
	public static boolean isDownloadingBook(BookDetail detail) {
		// The first queued task with the same id decides the result. It is true only while that
		// task's book is not yet marked downloaded.
		boolean downloading = false;
		if (bookTasks != null) {
			for (DownloadBookTask task : bookTasks) {
				if (task.getBookDetail().getId().equals(detail.getId())) {
					if  (!task.getBookDetail().isDownloaded()) downloading = true;
					break;
				}
			}
		}

		return downloading;
	}

	/**
	 * 
	 * @param bookDetail
	 * @return 0->100: đang download, 101: đã download xong
	 */
	public static int getPercentageDownload(BookDetail bookDetail) {
		// Returns 101 for a downloaded book. Otherwise it returns the matching task's dowloaded
		// value, which runs from -1 to 100 during saveEpub, or 0 when no task is queued for the
		// book.
		int percentage;
		if (bookDetail.isDownloaded())
			percentage = 101;
		else {
			percentage = 0;
			if (bookTasks != null) {
				for (DownloadBookTask task : bookTasks) {
					if (task.getBookDetail().getId().equals(bookDetail.getId())) {
						percentage = task.getDowloaded();
						break;
					}
				}
			}
		}

		return percentage;
	}

	/**
	 * 
	 * @return true nếu đang sinh sách
	 */
	public static boolean isProcessingBook() {
		// True while any task is queued, including tasks still waiting to start.
		return bookTasks.size() > 0;
	}

	/**
	 * 
	 * @return 1 nếu đang sinh sách cho quyển này, 0 nếu không
	 */
	public static int processingStatus(BookDetail book) {
		// Returns 1 only when a matching task has generatingBookData set. operate sets it on entry
		// and updateUI clears it.
		if (bookTasks != null && bookTasks.size() > 0) {
			for (DownloadBookTask task : bookTasks) {
				if (task.generatingBookData) {
					if (task.getBookDetail().getId().equals(book.getId())) {
						return 1;
					}
				}
			}
		}
		return 0;
	}
	
	public static void downloadAll(final Context context, final List<BookDetail> books, IDownloadBookListener bookListener) {
		// Replaces the queue, so the status methods see only the books queued by this call.
		bookTasks = new ArrayList<DownloadBookTask>();
		for (BookDetail bookDetail : books) {
			// Books already downloaded are not queued.
			if (!bookDetail.isDownloaded()) {
				DownloadBookTask bookTask = new DownloadBookTask(bookDetail, bookListener);
				bookTask.setContext(context);
				bookTasks.add(bookTask);
			}
		}
		if (bookTasks != null && bookTasks.size() > 0) {
			// Only the head is started here. Each following task is started from onTaskEnds of the
			// one before it.
			startTask(bookTasks.get(0));
		}	
	}
	
	private static void startTask(DownloadBookTask task) {
		boolean hasInternet = Common.checkInternetConnection(task.getContext());
		// Without a connection, the task is not started and is taken out of bookTasks, so a later
		// call can queue the book again.
		if (!hasInternet) {
			bookTasks.remove(task);
			Toast.makeText(task.getContext(), task.getContext().getResources().getString(R.string.text_nointernet), Toast.LENGTH_SHORT).show();
		} else {
			// Marked before invoking, so the head check in onTaskEnds never starts a running task
			// a second time.
			task.started = true;
			Invoker.invoke(task, new IProgressWatcher() {

				@Override
				public void onInfo(String info) {								
				}

				@Override
				public void onTaskBegins() {
					if (task != null) {
						IDownloadBookListener bookDownloadListener = task.getBookDownloadListener();
						if (bookDownloadListener != null) 
							bookDownloadListener.onStartDownload(task.getBookDetail());
					}
				}

				@Override
				public void onTaskEnds() {
					if (task != null) {						
						IDownloadBookListener bookDownloadListener = task.getBookDownloadListener();
						if (bookDownloadListener != null) bookDownloadListener.onFinished(task.getBookDetail());
					}
					
					// The finished task is removed, then the new head of the list starts unless it
					// is already running. The chain stops on no connection and leaves the rest queued.
					if (bookTasks != null && bookTasks.contains(task)) bookTasks.remove(task);
					// Tasks added by download() are started at once, so the started flag keeps the
					// chain from starting them again when they reach the head.
					if (bookTasks != null && bookTasks.size() > 0 && !bookTasks.get(0).started) {
						DownloadBookTask nextTask = bookTasks.get(0);
						boolean hasInternet = Common.checkInternetConnection(nextTask.getContext());
						if (!hasInternet) {
							Toast.makeText(nextTask.getContext(), nextTask.getContext().getResources().getString(R.string.text_nointernet), Toast.LENGTH_SHORT).show();
						} else {
							startTask(nextTask);
						}
					}
				}
			}, (Void)null);
		}
	}
	
	/**
	 * If a task for the same book id is already queued, nothing is done. Otherwise a new task is
	 * appended and started immediately, even while another task is running.
	 */
	public static void download(final Context context, BookDetail bookDetail, IDownloadBookListener downloadBookListener)
	{
		DownloadBookTask task = null;		
		for (DownloadBookTask itm: bookTasks) 
		{
			if (itm.getBookDetail().getId().equals(bookDetail.getId()))
				task = itm;
		}
		
		// The id check repeats the loop's match, so any task found here takes the empty branch and
		// the existing task is left as it is.
		if (task != null && task.getBookId().equals(bookDetail.getId()))
		{
			
		} else 
		{
			final DownloadBookTask bookTask = new DownloadBookTask(bookDetail, downloadBookListener);
			bookTask.setContext(context);
			bookTasks.add(bookTask);
			startTask(bookTask);
		}
    }

	/**
	 * 
	 * @param detail
	 * @return true nếu đang sinh sách
	 */
	public static boolean isGeneratingEpub(BookDetail detail) {
		// True when a queued task for this book already has its detail marked downloaded. That
		// covers a file that finished downloading and is now being generated, and a downloaded
		// book queued for regeneration.
		for (DownloadBookTask task : bookTasks) {
			if (task.getBookDetail().getId()
					.equals(detail.getId()))
				if (task.getBookDetail().isDownloaded())
					return true;
		}
		return false;
	}

	private static class DownloadBookTask extends Task<Void, Boolean> {

		private Context context;
		/**
		 * Progress value. It is 101 when the book was already downloaded, -1 to 99 while
		 * streaming, and 100 once the file is written.
		 */
		private int dowloaded = 0;
		private IDownloadBookListener bookDownloadListener;
		private BookDetail bookDetail;
		/**
		 * Filled by operate from AccountInfo and passed to onFailed, along with error_msg.
		 */
		private AccountInfoResult userStatus = AccountInfoResult.ACCOUNT_STATUS_OK;
		/**
		 * Holds the server's error_message, or a local storage or size message. Reported to
		 * onFailed on failure.
		 */
		private String error_msg = "";
		public boolean generatingBookData = false;
		/**
		 * Set by startTask before invoking, and read by onTaskEnds to avoid a second start.
		 */
		private boolean started = false;
		
		public DownloadBookTask(BookDetail bookDetail, IDownloadBookListener listener) {
			bookDownloadListener = listener;
			this.bookDetail = bookDetail;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		public Context getContext() {
			return context;
		}

		public IDownloadBookListener getBookDownloadListener() {
			return bookDownloadListener;
		}

		public BookDetail getBookDetail() {
			return bookDetail;
		}

		public int getDowloaded() {
			return dowloaded;
		}

		public String getBookId() {
			return bookDetail == null ? "" : bookDetail.getId();
		}
		
		@Override
		public Boolean operate(Void... args) throws Exception {	
			generatingBookData = true;
			
			userStatus = AccountInfo.isUserStatusOK();
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			if (bookDetail.isDownloaded()) {
				dowloaded = 101;// 101: đã download xong
				bookDownloadListener.onDownload(bookDetail, dowloaded, false);
				BookManager manager = new BookManager();
				return manager.InitEpub(bookDetail, context);
			} else {
				Common.RemoveEbook(bookDetail.getId(), context);
				String apiUrl = AppManager.getInstance().getApiUrl(AppManager.URLs.URL_DOWNLOADBOOK);
				// The no-cache endpoint is used when the book has a newer revision than the one
				// stored locally.
				if (bookDetail.hasNewRevision()) apiUrl = AppManager.getInstance().getApiUrl(AppManager.URLs.URL_DOWNLOADBOOK_NOCACHE); 
				Handler handler = new Handler(apiUrl);
				handler.addNameValuePair("member_id", SessionInfo.memberid);
				handler.addNameValuePair("device_id", MainActivity.device_id);
				handler.addNameValuePair("book_id", bookDetail.getId());
				handler.execute();

				Log.d("DownloadLog", "url: "+AppManager.getInstance().getApiUrl(AppManager.URLs.URL_DOWNLOADBOOK)+"  name: "+bookDetail.getName());
				Log.d("DownloadLog", "params, member_id:"+SessionInfo.memberid+" MainActivity.device_id:"+MainActivity.device_id+"  book_id:"+bookDetail.getId());

				String statusCode = handler.getValue("error_code");
				// Only "0" proceeds. Every other code returns false with the server's message.
				error_msg = handler.getValue("error_message");
				if ("0".equals(statusCode)) {
					String book_url = handler.getValue("encrypt_book_url");
					String key = handler.getValue("public_key");	
					String file_size = handler.getValue("file_size");
					
					try {
						Long fileSize = Long.parseLong(file_size);
						Long remainSize = Common.getAvailableDiskSpace();
						
						// The download is refused when the file needs at least the free space. With
						// 150 MB free, a 150 MB file is refused and a 149 MB file goes ahead. A
						// non-numeric file_size lands in the catch block and reports a size error.
						if (fileSize >= remainSize)					
						{
							error_msg = context.getString(R.string.error_storage_not_enough);
							return false;
						}
					} catch (Exception e)
					{
						error_msg = context.getString(R.string.error_msg_download_size_wrong);
						return false;
					}
					
					return saveEpub(book_url, key, file_size);
				} else if ("1003".equals(statusCode)) {
					return false;
				} else if ("1004".equals(statusCode)) {
					return false;
				} else
					return false;
			}
		}

		/**
		 * Spaces in the URL are encoded as %20. The file is streamed to <root>/<id>.epub, checked
		 * against file_size, then recorded as downloaded and generated. A null URL returns false.
		 */
		private boolean saveEpub(String book_url, String key, String file_size) throws IOException {
			if (book_url != null) {
				String s = book_url.replace(" ", "%20");
				URL url = new URL(s);
				URLConnection connection = url.openConnection();
				// The content length read here is the divisor for progress. openStream below opens
				// its own stream for the data.
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();
				// download the file

				String fileName = bookDetail.getId() + ".epub";
				String filePath = Common.getRootPath() + fileName;
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(filePath);
				byte data[] = new byte[1024];
				long total = 0;
				int count, dTemp = -1;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Example: with fileLength 2048, the first 1024 bytes give 1024*100/2048-1 =
					// 49, and the full 2048 give 99. The listener hears only about increases.
					dowloaded = (int) (total * 100 / fileLength) - 1;
					output.write(data, 0, count);
					if (bookDownloadListener != null && dowloaded > dTemp) {
						dTemp = dowloaded;
						bookDownloadListener.onDownload(bookDetail, dowloaded, false);
					}
				}

				output.flush();
				output.close();
				input.close();
				dowloaded = 100;
				File f = new File(filePath);
				// A size mismatch deletes the file and returns false before anything marks the
				// book as downloaded.
				if (!Common.compareFileSize(fileName, file_size)) {
					f.delete();
					Log.d("bookmanager", "Download failed and delete file");
					error_msg = context.getString(R.string.error_msg_download_size_wrong);
					return false;
				}

				// The order matters here. The book is marked downloaded, appended to
				// .downloadedEpubs (read by getListBooks), and its .revision is written. The
				// current revision is set before InitEpub, which passes it on to
				// generateNewBookMetadata.
				bookDetail.setDownloaded(true);
				bookDownloadListener.onDownload(bookDetail, dowloaded, false);
				Common.saveTextToFileInRootPath(".downloadedEpubs", fileName + ",", true);
				Common.saveTextToFileInEpubIdFolder(".revision", bookDetail.getId(), bookDetail.getRevision(), false);						
				bookDetail.setCurrentRevision(bookDetail.getRevision());
				bookDownloadListener.onDownload(bookDetail, dowloaded, false);
				BookManager manager = new BookManager();
				// A generation failure returns false, but the file stays recorded as downloaded. A
				// later task for this book then takes the regenerate branch of operate.
				if (!manager.InitEpub(bookDetail, context)) return false;

				// Final progress call, with showNotify true.
				bookDownloadListener.onDownload(bookDetail, dowloaded, true);
				AppManager.getInstance().notifyEbookDownloaded(bookDetail);
				
				return true;
			} else
				return false;
		}
		
		@Override
		public boolean handleErrorInUI(Throwable t) {			
			t.printStackTrace();

			if (bookDownloadListener != null)
				bookDownloadListener.onFailed(bookDetail, userStatus, error_msg);

			return true;
		}

		@Override
		public void updateUI(Boolean ok) {
			// false from operate goes to onFailed. true leads to a completion notification, built
			// on a separate thread because it fetches the cover over the network.
			if (!ok) {				
				if (bookDownloadListener != null)
					bookDownloadListener.onFailed(bookDetail, userStatus, error_msg);
			} else {
				bookDownloadListener.onDownload(bookDetail, dowloaded, true);
				//show notification here
				final Thread t = new Thread(new Runnable() {
				     @Override
				     public void run() {
				    	URL url;
				    	Bitmap bmp = null;
				    	
						// If the cover cannot be loaded, bmp stays null and the notification is
						// still sent.
						try {
							url = new URL(bookDetail.getFixedUrl());
							InputStream in = url.openStream();
							bmp = BitmapFactory.decodeStream(in);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
				    	
				    	Intent activity = new Intent(context, RenderActivity.class);
				    	activity.putExtra("epubId", bookDetail.getId());
				    	activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    	activity.setAction(String.valueOf(Math.random())); // unique action so each PendingIntent is distinct
				    	
				    	// Tapping the notification opens RenderActivity for this epubId.
				    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  activity, 0);
				    			
				    			
				    	FcmFirebaseMessagingService.sendNotification(context.getString(R.string.notification_download_finished_title), String.format(context.getString(R.string.notification_download_finished_message), bookDetail.getName()), context.getApplicationContext(), bmp, contentIntent);
				     }
				 });
				t.start();		
			}
			
			generatingBookData = false;
			
			// Every task for this book id is collected first and removed afterwards, because
			// removing entries while iterating the list with for-each would throw
			// ConcurrentModificationException.
			ArrayList<DownloadBookTask> removedItems = new ArrayList<DownloadBookTask>();
			for (DownloadBookTask task : bookTasks) {
				if (task.getBookDetail().getId().equals(bookDetail.getId()))	{
					removedItems.add(task);
				}
			}
			
			for (DownloadBookTask task : removedItems) {
				bookTasks.remove(task);
			}
		}
	}
	
	/**
	 * Decrypts the EPUB with the session's private key, builds its chapters and TOC, maps TOC
	 * entries to chapter indexes, and generates chapter HTML on six threads. It then assigns word
	 * positions and writes the cached state as JSON. Any exception is logged and returns false.
	 */
	public boolean InitEpub(BookDetail bookDetail, Context context) {
		try {
			String fileName = bookDetail.getId() + ".epub";
			String filePath = Common.getRootPath() + fileName;

			BookCaching bookCaching = new BookCaching();
			BookMeta bookMeta = new BookMeta();
			
			InputStream in = Common.decryptBook(filePath, SessionInfo.privatekey, bookDetail.getId(), context, true);
			RenderActivity.logStep("KET THUC DOC NOI DUNG FIE EBOOK");
			genBookChapter = new GenBookChapterHTML(in, bookDetail.getId());
			genChapter = new GenChapter(genBookChapter.getBook(), bookCaching.getBookTocs());
			
			for (BookChapter chapter: genBookChapter.getChapters()) {
				int chapterIndex = genBookChapter.getChapterIndex(chapter);
				// Chapters outside the spine, or with no chapter index, get no TOC mapping.
				if (chapter.getSpineReferenceIndex() == -1 || chapterIndex == -1) continue;
				
				for (int i = 0; i < genChapter.getArrTocs().size(); i++) {
					BookToc toc = genChapter.getArrTocs().get(i);
					// Each TOC entry that refers to this chapter's resource id receives the
					// chapter's index.
					if (chapter.getResource().getId().equals(toc.getSpineIdRef())) {
						toc.setChapterIndex(chapterIndex);
					}
				}
			}
			BookMetadataManager.getInstance().generateNewBookMetadata(genBookChapter.getBookUUID(), bookDetail.getCurrentRevision());
			totalWord = 0;
		
			int maxThread =  6;
			ArrayList<List<BookChapter>> arrayThread = new ArrayList<List<BookChapter>>(maxThread);
			
			for (int i = 0; i < maxThread; i++) arrayThread.add(new ArrayList<BookChapter>());
			
			int sizeChapter = genBookChapter.getChapters().size();
			for (int i = 0; i < sizeChapter; i++) {
				BookChapter chapter = genBookChapter.getChapters().get(i);
				// Chapters are dealt round-robin. With 14 chapters, list 0 gets 0, 6 and 12, list
				// 1 gets 1, 7 and 13, and lists 2 to 5 get two chapters each.
				int index = i % maxThread;
				if (arrayThread.get(index) != null) arrayThread.get(index).add(chapter);
			}
			
			final class WorkerRunnable implements Runnable {
				private final CountDownLatch doneSignal;
				private final List<BookChapter> chapters;
				
				WorkerRunnable(CountDownLatch doneSignal, List<BookChapter> _chapters) {
					this.doneSignal = doneSignal;
					this.chapters = _chapters;
				}
				
				public void run() {
					if (chapters != null) doWork();
					doneSignal.countDown();
				}
				
				void doWork() {
					for (BookChapter chapter: chapters) {
							int chapterWord = 0;
							if (chapter.getSpineReferenceIndex() != -1)	{
								// The word count comes from the result's totalWords, not from the
								// chapterWord argument.
								GenBookChapterHTML.HtmlGenerateResult genResult = genBookChapter.generateHTMLContentChapter(chapter, true, chapterWord, SessionInfo.memberid);
								chapterWord = genResult.totalWords;
								// All six threads add to the same field, so the addition holds the
								// manager's lock.
								synchronized (BookManager.this) { totalWord+=chapterWord; }
									// The count is copied to every chapter that shares this spine
									// index, including chapters held in other threads' lists.
									for (BookChapter bChapter: genBookChapter.getChapters())							
									if (bChapter.getSpineReferenceIndex() == chapter.getSpineReferenceIndex()) {					
										bChapter.setTotalWords(chapterWord);
									}
								
								genResult = null;
								System.gc();
								RenderActivity.logStep("TAO NOI DUNG CHUONG: "+chapterWord+" ==> "+chapter.getFilePath());						
							}
						}
					}
			}
		
			// The count equals the number of threads. Each run counts down even when its list is
			// null, so await returns only after all six have run.
			final CountDownLatch doneSignal = new CountDownLatch(maxThread);
			for (int i = 0; i < maxThread; i++) {
				Thread thread = new Thread(new WorkerRunnable(doneSignal, arrayThread.get(i)));
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}
			
			doneSignal.await();
			
			RenderActivity.logStep("ALL THREAD PARSE CHAPTER FINISHED, WORKDS: "+totalWord);
			
			// Positions follow each other with no gaps. For word counts 10, 0 and 5, the chapters
			// get start/end 0/10, 11/11 and 12/17.
			int chapterWords = -1;
			for (BookChapter chapter: genBookChapter.getChapters()) {
				chapterWords++;
				chapter.setStartPosition(chapterWords);
				
				chapterWords+= chapter.getTotalWords();
				chapter.setEndPosition(chapterWords);
				
				RenderActivity.logStep("Chapter words: "+ chapter.getTotalWords());
			}
			
			BookState bookState = new BookState();
			bookCaching.setBookState(bookState);
			bookMeta = genBookChapter.getBookInfo();
			bookMeta.setTotalWords(totalWord);	
			bookMeta.setGeneratedSucceeed(true);
			
			RenderActivity.logStep("KET THUC TAO NOI DUNG CHUONG CUA EBOOK");
			
			boolean portraitMode = AppManager.getInstance().isPortratiMode();
			
			//update totalpage
			for (BookChapter chapter: genBookChapter.getChapters()) {	
				// A generated chapter that matches a cached one updates that entry's start page,
				// and its page count only when the count is positive. A chapter with no match is
				// appended.
				List<BookChapter> cachedChapers = bookCaching.getBookChapters();
				if (portraitMode) cachedChapers = bookCaching.getBookChapters();
				
				boolean existed = false;
				for (BookChapter cachedChapter: cachedChapers) {
					if (chapter.equalTo(cachedChapter)) {
						if (chapter.getPageCount() > 0) cachedChapter.setPageCount(chapter.getPageCount());
						cachedChapter.setStartPageNumber(chapter.getStartPageNumber());
						existed = true;
					}
				}
				if (!existed) cachedChapers.add(chapter);
			}

			if (genChapter != null) {
				ArrayList<BookToc> tocList = genChapter.getArrTocs(); 
				if (tocList != null)
				for (BookToc toc: tocList) {
					List<BookToc> cachedTocs = bookCaching.getBookTocs();
					if (portraitMode) cachedTocs = bookCaching.getBookTocs();
					if (cachedTocs == null) cachedTocs = new ArrayList<BookToc>();
					
					boolean existed = false;
					// A matching cached TOC entry takes the new page and chapter index. An entry
					// with no match is appended.
					for (BookToc cachedToc: cachedTocs)  {
						if (toc.equalTo(cachedToc)) {
							cachedToc.setPageInChapter(toc.getPageInChapter());
							cachedToc.setChapterIndex(toc.getChapterIndex());
							existed = true;
						}
					}
					if (!existed) cachedTocs.add(toc);				
				}
			}
			
			bookCaching.setBookMeta(bookMeta);
			bookCaching.setDataStructureVersion();
			// The saved chapter list is the generated one, and the bookmarks are reset to an empty
			// list.
			bookCaching.setBookChapters(genBookChapter.getChapters());
			bookCaching.setBookmarks(new ArrayList<Bookmark>());
			
			// Only fields annotated with @Expose are written to the JSON.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String jsonString = gson.toJson(bookCaching);
			
			// The append flag is false, so .bookstate is written over, not added to.
			Common.saveTextToFileInEpubIdFolder(".bookstate", bookDetail.getId(), jsonString, false);
		
			RenderActivity.logStep("LUU CACHE EBOOK THANH CONG");
			
			return true;
		} catch (Exception ex) {
			RenderActivity.logStep("ERROR ON LOADING EBOOK: "+ex.getMessage() + ex.getStackTrace().toString());
			Log.e("DEBUG STEPS",ex.getMessage() + ex.getStackTrace().toString());
			return false;
		}
	}
	
	/**
	 * onDownload reports progress and is called with showNotify true at the end. onFailed carries
	 * the account status and error message gathered by the task.
	 */
	public interface IDownloadBookListener {
		void onDownload(BookDetail book, int dowloaded, boolean showNotify);
		void onStartDownload(BookDetail book);
		void onFinished(BookDetail book);
		void onFailed(BookDetail book, AccountInfoResult userStatus, String error_msg);
	}
}
