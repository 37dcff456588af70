/*
 * Shows an encrypted EPUB book chapter by chapter in a custom WebView, with reading menus, search,
 * highlights, notes, bookmarks, sharing and a rating dialog at the end of the book. onResume runs
 * startingReader, which finds the book record and its cached BookCaching and builds the views and
 * popups. StartingLoadEbook then either shows the cached current chapter at once and reparses the
 * decrypted file in the background, or parses first and loads the chapter afterwards. When a
 * chapter's HTML finishes loading, onPageFinished applies font, theme and CSS and preloads the
 * neighbouring chapters; the JavaScript side reports page counts through updateViewPageStatus and
 * sends UI work through mainHandler. The reading position lives in bookState, setCurrentPageStatus
 * mirrors it into the WebView and the parser, and cacheBookStatus, called from both the main
 * thread and worker threads, merges everything into bookCaching and writes it to disk.
 */
package com.sytarix.komo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytarix.book.AppManager;
import com.sytarix.book.BookCaching;
import com.sytarix.book.BookChapter;
import com.sytarix.book.BookDetail;
import com.sytarix.book.BookManager;
import com.sytarix.book.BookMeta;
import com.sytarix.book.BookMetadataManager;
import com.sytarix.book.BookReadingCache;
import com.sytarix.book.BookState;
import com.sytarix.book.BookToc;
import com.sytarix.book.GenBookChapterHTML;
import com.sytarix.book.GenBookChapterHTML.HtmlGenerateResult;
import com.sytarix.book.GenChapter;
import com.sytarix.book.JSInterface;
import com.sytarix.model.AccountInfo;
import com.sytarix.model.ChallengeModel;
import com.sytarix.model.CommentModel;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.BookChapterAdapter;
import com.sytarix.util.BookMarkAdapter;
import com.sytarix.util.Bookmark;
import com.sytarix.util.Common;
import com.sytarix.util.DownloadImageTask;
import com.sytarix.util.FontSize;
import com.sytarix.util.Highlight;
import com.sytarix.util.INoteHighlight;
import com.sytarix.util.IWebViewHandler;
import com.sytarix.util.MyWebView;
import com.sytarix.util.Note;
import com.sytarix.util.NoteEditText;
import com.sytarix.util.NoteHighlightAdapter;
import com.sytarix.util.OpenedImagePopup;
import com.sytarix.util.PNCPopupWindow;
import com.sytarix.util.PNCPopupWindow.PopupType;
import com.sytarix.util.PageCurlView;
import com.sytarix.util.SearchResult;
import com.sytarix.util.SearchResultAdapter;
import com.sytarix.util.UIUtil;
import com.sytarix.util.local.EpubBookMark;
import com.sytarix.util.local.EpubBookState;
import com.sytarix.util.social.GooglePlusKit;
import com.whinc.widget.ratingbar.RatingBar;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class RenderActivity extends BaseActivity implements IWebViewHandler
{
    /**
     * Chapters whose index is below this count are treated as front matter. getCurrentPercent
     * reports 0% while reading them, and checkAfterLoadChapter and updateBottomViewInfo use it to
     * spot a seek-bar jump started from those chapters. For example, while chapter index 2 is open
     * the bottom bar always shows 0.0%.
     */
    private static final int MAX_TOP_CHAPTER_PAGE = 3;
    /**
     * Preference key under which startingReader stores the open book id, so that a restart whose
     * intent carries no id can still reopen the same book.
     */
    private static final String SAVED_EPUB_ID = "SavedEpubId";
    private FrameLayout contentLayout;
    private RelativeLayout readerLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private LinearLayout layoutTOCNOTEBOOKMARK;
    private FrameLayout bookcontent;
    /**
     * Book record found by startingReader, either the one selected in BookManager or the matching
     * entry from the offline list; when neither exists the reader closes at once.
     */
    public BookDetail epub;
    MyWebView webview; // WebView custom
    /**
     * Book id taken from the intent extra "epubId", or from the saved preference when that is null
     * or empty. It names the encrypted file (root path + id + ".epub") and the cache folder, and
     * showRatingPopup parses it with Integer.valueOf, so it must be numeric by the time the book
     * ends.
     */
    private String epubId = "";
    private TextView tvBookName;
    private TextView tvRights;
    private TextView tvSubject;
    private TextView tvCreator;
    private TextView tvPublisher;
    private ImageView imgCover;
    private ImageView btnCover;
    private DownloadImageTask imgLoader;
    private Button btnToc2;
    private Button btnBookMark;
    private Button btnNote2;
    private Button btnLargeText;
    private ImageButton btnBookMarkCurrentPage;
    private Button btnSmallText;
    private Button btnReset;
    /**
     * Bridge object registered in the page as "api". The activity calls into the page through it
     * (highlights, notes, CSS rules, showContent), and page scripts call back through it.
     */
    private JSInterface jsi;
    private ListView lvToc;
    private ListView lvBookMark;
    private ListView lvNote;
    private BookMarkAdapter bookmarkAdapter;
    private NoteHighlightAdapter noteAdapter;
    private SeekBar pageSeek;
    private SeekBar sbBrightness;
    private TextView txtCurrentPage, txtCurrentChapterText;
    /**
     * Screen brightness read from the system settings only while this static is still 0, so it is
     * captured once per process and reused by later reader instances. loadFontSize falls back to
     * it when the book has no stored brightness above 10.
     */
    private static int systemBrigness = 0;

    /**
     * Font names indexed by bookState's font position; -1 means no font chosen and getFontFamily
     * then returns "". setFont and updateSettingLayout match button captions against these exact
     * strings.
     */
    private String[] arrFontFamily = {"Athelas", "Charter", "Georgia", "Iowan", "Times New Roman"};

    /**
     * Theme labels filled from string resources in startingReader, in the same index order as the
     * colour arrays below.
     */
    private String[] arrThemeStyle = new String[3];

    /**
     * Background colours indexed by bookState's theme position. getDefaultPage uses the same
     * indices (1 yellow page, 2 black page), and setTheme and updateSettingLayout match theme
     * button captions against these hex strings, so those buttons carry the hex code as their
     * text.
     */
    private String[] arrBackGroundColor = {"#ffffff", "#f5f2df", "#000000"};
    /**
     * Text colours paired by index with the background colours: index 2 pairs a black background
     * with "#9DB0B4" text.
     */
    private String[] arrTextColor = {"#111111", "#5A4129", "#9DB0B4"};

    /**
     * Volatile because message 0 writes it on the main thread through webview.search, and
     * setSearchResult may replace it, while SearchingTask reads it from its worker thread.
     */
    private volatile ArrayList<SearchResult> searchResultList = new ArrayList<SearchResult>();
    /**
     * Set by setSearchResult when the page reports the search as complete, and cleared again by
     * SearchingTask once it stops waiting.
     */
    private volatile boolean isFinishSearch = false;
    /**
     * Estimated page number across the whole book, not within the chapter. updateBottomViewInfo,
     * seek-bar drags and gotoViewPage set it, and doHightlight and saveCurrentNote pass it to the
     * page scripts.
     */
    private int currentPage = 0;
    /**
     * Estimated page count of the whole book from getEstimateTotalPage; gotoViewPage refuses
     * targets above it.
     */
    private int totalPage = 0;
    /**
     * -1 when no selection is in progress, 0 after enableSelectText on newer platforms; the
     * clipboard callback resets it to -1.
     */
    private int isSelectText = -1;
    /**
     * Reading progress as a fraction from 0 to 1, or -1 before it is first computed. onDestroy
     * reports progress to the server only when it is above 0.
     */
    private float readingPercent = -1;
    private TextView txtSearch;
    public boolean isSelectTextMode = false;
    public boolean isLongTouch = false;
    /**
     * False while a chapter document is loading. onPageFinished does its setup only while this is
     * false and then sets it, so every path that calls loadDataWithBaseURL clears it first to get
     * the setup run once for the new document.
     */
    private boolean loadDone = false;
    private boolean allowOpenToc = false;

    private DisplayMetrics currentDisplayMetrics;
    private PopupWindow popupSearch, popupSetting, popupShare;
    private LayoutInflater inflater;
    private ListView searchList;
    private ImageView imgClearSearchEpub;
    private SearchResultAdapter searchAdapter;
    private View vSearch, vSetting, vBookInfo, vShare;
    private ImageButton btnDeleteHighlight;
    private NoteEditText textnote;
    private PNCPopupWindow popupHighlightColor;
    private PNCPopupWindow popupNote;
    private Dialog popupRating;
    private Dialog popupNoteDlg;
    private Button btnNoteLeft, btnNoteRight;
    private View vHighlightColor;
    private View vNote;
    private PopupWindow popupBookInfo;
    private LinearLayout lContext;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Combined list of non-deleted notes followed by non-deleted highlights, rebuilt by
     * joinNoteHighlightList and shown through noteAdapter.
     */
    private List<INoteHighlight> listNoteHighlight = new ArrayList<INoteHighlight>();
    /**
     * Running search and paging tasks, kept so that starting a new one cancels the previous one
     * first.
     */
    private SearchingTask st;
    private BookPagingTask bpt;
    /**
     * Stays false until the first launch or orientation load finishes in onPageFinished;
     * onConfigurationChanged restarts the reader only once this is true.
     */
    private boolean launchReady = false;
    /**
     * Chapter index recorded by the previous checkAfterLoadChapter call. Starting at -1 makes the
     * first load count as coming from a front chapter.
     */
    private int lastChapterIndex = -1;
    /**
     * Cleared by cancelChangeMenuFromClick and by the page-jump message so that the next delayed
     * tap in changeMenuFromClick does not toggle the menus; that tap sets it back to true.
     */
    public boolean canChangeReadingMenu = true;
    /**
     * Set when paging back into the previous chapter. Once the page script reports that chapter's
     * real page count, updateViewPageStatus uses this flag to jump to its last page and then
     * clears it.
     */
    private boolean isLoadToPreviousChapter = false;
    /**
     * True while the book info popup is open; the next tap only clears it instead of toggling the
     * menus.
     */
    private boolean infoPopupShowing = false;
    private Bitmap mBitmap;
    private ImageView imvCapturePage;
    private FrameLayout frameImageCapture;
    /**
     * Persisted book data: chapters with word positions and page counts, TOC entries, bookmarks,
     * reading state and metadata. It may be the same object the library activity holds in its
     * static field.
     */
    private BookCaching bookCaching;
    /**
     * Parser built by processEbookData on a worker thread, so it stays null until parsing
     * finishes; many methods check for null before using it.
     */
    private GenBookChapterHTML genBookChapter;
    private GenChapter genChapter;
    /**
     * HTML of the next and previous chapters, generated by GenerateNextChapter after each load and
     * cleared at the start of each onPageFinished; page turns across a chapter edge use them when
     * present. currentChapterContent is the HTML now shown and is what refreshCurrentChapter
     * reloads.
     */
    String nextChapterContent;
    String previousChapterContent;
    String currentChapterContent;
    private BookMeta bookMeta;
    private BookState bookState;

    private BookChapterAdapter chapterAdapter;
    private BookReadingCache cacheReading;
    private OpenedImagePopup openedImagePopup;
    private PageCurlView pageCurlView;
    private FrameLayout framePageCurl;
    public final boolean USE_CURL_PAGE = false;
    private int numberOfCheckChapter = 0;
    /**
     * Created on the thread that builds the activity, which is the main thread, so
     * sendMessageToMainHandler lets worker threads and the page bridge run view work through
     * processMessage on the UI thread.
     */
    public Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * Dispatches by message code: 0 starts a search for the query, 1 shows the results, 2 opens
     * the chapter of a TOC id, 3 jumps to a page in the current chapter, 4 edits a note, 5 edits a
     * highlight, 6 sends a touch at "x;y", 7 opens an image. A non-String payload leaves data
     * null, so every code except 1 does nothing. Any exception is caught and dropped.
     */
    private void processMessage(Message msg) {
        try {
            String data = null;
            if (msg.obj instanceof String) {
                data = (String) msg.obj;
            }
            switch (msg.what) {
                case 0:
                    if (data != null) {
                        String query = data;
                        // Results are stored in the shared list; SearchingTask, waiting on its
                        // worker thread, sees them and then sends message 1.
                        searchResultList = webview.search(query);
                    }
                    break;
                case 1:
                    updateListSearchResult();
                    break;
                case 2:
                    if (data != null) {
                        String tocId = data;
                        for (BookToc toc : genChapter.getArrTocs()) {
                            // TOC ids are compared ignoring case, and only the first matching
                            // entry is opened.
                            if (toc.getId().equalsIgnoreCase(tocId)) {

                                gotoChapterByToc(toc);
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    if (data != null) {
                        try {
                            // Clearing this before the jump makes the tap that caused it leave the
                            // menus unchanged when changeMenuFromClick's delayed toggle runs.
                            canChangeReadingMenu = false;
                            int chapterPage = Integer.parseInt(data);
                            logStep("XX11");
                            gotoPageInCurrentChapter(chapterPage);
                            // After the jump, mark that all flip images need refreshing and that
                            // the curl page may be hidden by script, curl or move, then let the
                            // page script show the content.
                            mCurl_IsNeedToRefreshAllFlipImage = true;
                            mCurl_CouldHideCurlPageByJs = true;
                            mCurl_CouldHideCurlPageByCurl = true;
                            mCurl_CouldHideCurlPageByMoving = true;
                            jsi.showContent();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                    break;
                case 4:
                    if (data != null) {
                        String noteId = data;
                        updateNote(noteId);
                    }
                    break;
                case 5:
                    if (data != null) {
                        String hlId = data;
                        updateHighlightOnly(hlId);
                    }
                    break;
                case 6:
                    if (data != null) {
                        // Payload is "x;y" in view pixels, e.g. "120.5;300" gives x 120.5 and y
                        // 300. A payload without a ';' part throws and ends in the outer catch.
                        String[] coor = data.split(";");
                        float x = Float.valueOf(coor[0]);
                        float y =  Float.valueOf(coor[1]);
                        long downTime = SystemClock.uptimeMillis();
                        // Only an ACTION_DOWN event is built, stamped 100 ms after its down time,
                        // and handed straight to the WebView.
                        long eventTime = SystemClock.uptimeMillis() + 100;
                        MotionEvent me = MotionEvent.obtain(downTime,
                                eventTime,
                                MotionEvent.ACTION_DOWN,
                                x,
                                y,
                                0);
                        webview.dispatchTouchEvent(me);
                    }
                    break;
                case 7: // open image
                    if (data != null) {
                        String imagePath = data;
                        Log.d("path", ": " + imagePath);
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath.replace("file://", ""));
                        openedImagePopup.show(this, bitmap, readerLayout);
                    }
                    break;
            }
        } catch (Exception ex) {


        }
    }

    /**
     * Can be called from any thread; the message runs later in processMessage on the main looper.
     * msg.obj is passed through as given, so only String payloads are acted on there.
     */
    public void sendMessageToMainHandler(int what, Object data) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = data;
        mainHandler.sendMessage(msg);
    }

    /**
     * Returns "" when no theme is chosen (position -1), which callers take as "leave the default
     * colours"; otherwise the text colour at the theme index.
     */
    public String getTextColor() {
        return bookState.getPositionThemeCheck() == -1 ? "" : arrTextColor[bookState.getPositionThemeCheck()];
    }

    public String getBackgroundColor() {
        return bookState.getPositionThemeCheck() == -1 ? "" : arrBackGroundColor[bookState.getPositionThemeCheck()];
    }

    /**
     * Returns "" when no font is chosen, else the font name at the stored index, e.g. index 2
     * gives "Georgia".
     */
    public String getFontFamily() {
        return bookState.getPositionFontCheck() == -1 ? "" : arrFontFamily[bookState.getPositionFontCheck()];
    }

    public boolean isAllowOpenToc() {
        return allowOpenToc;
    }

    public void setAllowOpenToc(boolean allowOpenToc) {
        this.allowOpenToc = allowOpenToc;
    }

    public GenBookChapterHTML getGenBookChapterHTML() {
        return genBookChapter;
    }

    public GenChapter getGenChapter() {
        return genChapter;
    }

    /**
     * Has an empty body, so the step messages passed to it throughout this class are discarded.
     */
    public static void logStep(String msg) {
    }

    /**
     * Reads the cached reading data, the system brightness and the layout, and takes the book id
     * from the intent. Loading the book itself is left to onResume through startingReader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState )
    {

        super.onCreate(savedInstanceState);
        cacheReading = BookReadingCache.readBookReadingCached();
        // Read only while the static is still 0, so a later reader instance keeps the value
        // captured by the first one. A missing setting is only logged and leaves it at 0.
        if (systemBrigness == 0) {
            try {
                systemBrigness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.activity_reader);
        // With no extras at all the reader shows an error and closes; extras without an "epubId"
        // entry leave epubId null, which startingReader replaces with the saved preference.
        if (getIntent() != null && getIntent().getExtras() != null) {
            epubId = getIntent().getExtras().getString("epubId");
        } else {
            hideLoading();
            Toast.makeText(this, getResources().getString(R.string.render_epub_error), Toast.LENGTH_SHORT).show();
            closeAndGoback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each resume runs startingReader again, rebuilding the views and reloading the book, and then
     * toggles the header and footer with onMenuClick. A logged-out session, or any exception
     * during startup, closes the reader.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!SessionInfo.isLoggedIn(this)) {
                closeAndGoback();
            } else {
                startingReader();
                onMenuClick();
            }
        } catch (Exception e) {
            closeAndGoback();
        }

    }

    /**
     * Saves the book state whenever the activity leaves the screen, so progress survives the
     * process being killed later.
     */
    @Override
    protected void onStop() {
        hideLoading();
        cacheBookStatus();
        super.onStop();
    }

    /**
     * Cancels the whole-book render with interruption, saves the state, and if any progress was
     * computed reports it to the server on a new thread as a whole percent: 0.4567 becomes 45. A
     * failed report is stored as a missed hit, a successful one as the last update.
     */
    @Override
    protected void onDestroy() {

        if (renderBgThread != null) {
            renderBgThread.cancel(true);
        }
        cacheBookStatus();
        if (readingPercent > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AccountInfo acc = new AccountInfo();
                    boolean updated = acc.updateBookHitForUser(SessionInfo.memberid, epubId, (int) (readingPercent * 100));
                    if (updated) {
                        cacheReading.saveLastUpdateHit(epubId);
                    } else {
                        cacheReading.saveMissedHit(epubId, (int) (readingPercent * 100));
                    }
                }
            }).start();
        }
        super.onDestroy();
        System.gc();
    }

    /**
     * The hardware menu key toggles the reading bars instead of opening an options menu; other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuClick();
            handled = true;
        }
        else
            handled = super.onKeyUp(keyCode, event);

        return handled;
    }

    /**
     * While the header is visible, back only hides the bars; only with the bars hidden does back
     * leave the reader.
     */
    @Override
    public void onBackPressed() {
        if (headerLayout.getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            onMenuClick();
        }
    }

    /**
     * Resolves the book, loads its cached state, builds the UI and starts loading. Order matters:
     * bookCaching must be set before InitialReader, because the views read chapters and state from
     * it.
     */
    protected void startingReader() {
        resetCurlParam();
        arrThemeStyle[0] = getResources().getString(R.string.white_theme_style);
        arrThemeStyle[1] = getResources().getString(R.string.yellow_theme_style);
        arrThemeStyle[2] = getResources().getString(R.string.black_theme_style);

        // Falls back to the id saved by an earlier run, e.g. after a restart whose intent has no
        // extras.
        if(epubId == null || epubId.isEmpty()) {
            epubId = Common.readPreferences(this, SAVED_EPUB_ID, "");
        }

        // Looks first at the book currently selected in BookManager, then scans the offline list
        // for a matching id and makes that entry the selected book.
        epub = BookManager.getInstance().getSelectEpub(epubId);
        if (epub == null) {
            if (!epubId.isEmpty()) {
                ArrayList<BookDetail> lstOffline = BookManager.getListBookOffline(this);
                if (lstOffline != null && lstOffline.size() > 0) {
                    for (int i = 0; i < lstOffline.size(); i++) {
                        if (lstOffline.get(i).getId().equals(epubId)) {
                            epub = lstOffline.get(i);
                            BookManager.getInstance().setSelectEpub(epub);
                            break;
                        }
                    }
                }
            }
        }

        if (epub == null) {
            hideLoading();
            closeAndGoback();
        } else {
            Common.savePreferences(this, SAVED_EPUB_ID, epubId);
            // A cache object left by the library activity is used as is, so changes here also
            // reach that activity; otherwise the cache is read from disk without the
            // structure-version check.
            if (BookLibraryNewActivity.selectedBookCaching != null) {
                bookCaching = BookLibraryNewActivity.selectedBookCaching;
            } else {
                bookCaching = loadBookStatus(epubId, false);
            }
            bookState = bookCaching.getBookState();
            bookMeta = bookCaching.getBookMeta();
            InitialReader();
            StartingLoadEbook();
            KOMOApplication.sendViewTrack("com.sytarix.komo.RenderActivity", getApplication());
        }
    }

    /**
     * Runs the setup steps in dependency order: InitUIAndEvent inflates the popup views that the
     * layout* methods look up, and loadMonocle binds webview before setBackground colours it.
     */
    private void InitialReader() {
        InitUIAndEvent();

        layoutHighlight();
        layoutSetting();
        layoutSearch();
        layoutNote();
        layoutInfo();
        layoutShare();

        handlerPageSeek();
        lContext = (LinearLayout) findViewById(R.id.layoutContext);
        imvCapturePage = (ImageView) findViewById(R.id.imv_capture_page);
        frameImageCapture = (FrameLayout) findViewById(R.id.frameImageCapture);
        // Taken before the WebView is set up; the theme background is applied at this point only
        // when the cache already holds chapters.
        boolean hasChapters = (bookCaching.getBookChapters().size() > 0);
        loadMonocle();

        updateSettingLayout();
        if (hasChapters) {
            setBackground();
        }
        logStep("End Init WebBrowser");
    }

    /**
     * Paints the chosen theme on the WebView, the reader and content layouts and the footer texts.
     * With no theme chosen the colour strings are "", so those views keep their layout colours.
     */
    public void setBackground() {

        if (!getBackgroundColor().equals("")) {
            webview.setBackgroundColor(Color.parseColor(getBackgroundColor()));
            readerLayout.setBackgroundColor(Color.parseColor(getBackgroundColor()));
            bookcontent.setBackgroundColor(Color.parseColor(getBackgroundColor()));
        }
        if (!getTextColor().equals("")) {
            txtCurrentPage.setTextColor(Color.parseColor(getTextColor()));
            txtCurrentChapterText.setTextColor(Color.parseColor(getTextColor()));
        }
    }

    /**
     * Takes one of two paths. With cached chapters the current chapter is shown at once from the
     * saved indices and the book is reparsed in the background to refresh highlights, bookmarks
     * and notes. Without them the book is parsed first on a worker thread and the chapter it
     * returns is loaded on the UI thread.
     */
    private void StartingLoadEbook() {
        // Start the thread for generating data json and chapter htmls
        showLoading();
        boolean isLoadFromCached = bookCaching.getBookChapters().size() > 0;
        if (isLoadFromCached) {
            // Load the current chapter from cache
            final BookChapter curChapter = bookCaching.getBookChapters().get(bookState.getCurrentChapterIndex());
            setCurrentPageStatus(bookState.getCurrentPageInchapter(), bookState.getCurrentChapterIndex(), curChapter);
            loadBookOnStartingApp(curChapter, bookCaching);
            // Background process for update the hightlight, bookmark and note if any.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processEbookData();
                }
            }).start();
        } else {
            // processEbookData returns null on failure; loadBookOnStartingApp ignores a null
            // chapter, so the failure path only shows the error and closes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Initial the first chapter and its content and post to webview
                    final BookChapter resChapter = processEbookData();
                    // Update Reader Interface
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadBookOnStartingApp(resChapter, bookCaching);
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * Carries cached word positions over to the newly parsed chapters, then makes the parsed list
     * the cached one. Each parsed chapter takes start, end and word count from the first cached
     * chapter it equals, but only values above 0: a cached start of 1200 replaces a parsed 0,
     * while a cached 0 keeps the parsed value.
     */
    private void setChapterToCaching() {
        if (genBookChapter != null) {
            for (BookChapter chapter : genBookChapter.getChapters()) {
                for (BookChapter cachedChapter : bookCaching.getBookChapters()) {
                    if (chapter.equalTo(cachedChapter)) {
                        if (cachedChapter.getStartPosition() > 0) {
                            chapter.setStartPosition(cachedChapter.getStartPosition());
                        }
                        if (cachedChapter.getEndPosition() > 0) {
                            chapter.setEndPosition(cachedChapter.getEndPosition());
                        }
                        if (cachedChapter.getTotalWords() > 0) {
                            chapter.setTotalWords(cachedChapter.getTotalWords());
                        }
                        break;
                    }
                }
            }
            // Replaces the cached chapter list with the parser's list, so both then refer to the
            // same chapter objects.
            bookCaching.setBookChapters(genBookChapter.getChapters());
        }
    }

    /**
     * Runs on a worker thread: decrypts and parses the book, maps the TOC entries to chapters,
     * merges and saves the cache, prepares the metadata and the current chapter's HTML, then asks
     * the UI thread to draw highlights and notes. Returns the current chapter, or null when the
     * file is missing or any step throws.
     */
    private BookChapter processEbookData() { // Background Task

        BookChapter currentChapter = null;

        try {

            // A missing file means the book content was removed: the library is flagged for
            // refresh, the book's cache is deleted and the reader closes.
            final String filePath = Common.getRootPath() + epubId + ".epub";
            File fileInfo = new File(filePath);
            if (fileInfo.exists()) {
                InputStream in = Common.decryptBook(filePath, SessionInfo.privatekey, epubId,
                        this, bookCaching.getBookMeta().getUsingNewHTMSecure());
                // generateAllChapterFromCache later receives these older chapter objects, which
                // still hold the positions saved by earlier sessions.
                List<BookChapter> cachedChapters = bookCaching.getBookChapters(); // before setChapterToCaching replaces them
                genBookChapter = new GenBookChapterHTML(in, epubId, this);
                genChapter = new GenChapter(genBookChapter.getBook(), bookCaching.getBookTocs());
                // Must run after genChapter is built and before cacheBookStatus, so the TOC
                // entries already carry chapter indices when they are saved.
                calculateIndexNumberForToc();
                cacheBookStatus();
                setChapterToCaching();
                if (chapterAdapter == null) {
                    chapterAdapter = new BookChapterAdapter(this, bookCaching.getBookTocsArr(), bookCaching.getBookChapters());
                }

                // Takes metadata from the parser only while a full-book generation has not yet
                // succeeded, so cached word totals survive later launches.
                if (!bookMeta.getGeneratedSucceeed()) {
                    bookMeta = genBookChapter.getBookInfo();
                }
                BookMetadataManager.getInstance(this).generateNewBookMetadata(genBookChapter.getBookUUID(),
                        epub.getCurrentRevision());

                //Always load cached chapter if any.
                genBookChapter.generateAllChapterFromCache(cachedChapters);
                currentChapter = genBookChapter.getCurrentChapter();
                setCurrentPageStatus(bookState.getCurrentPageInchapter(), bookState.getCurrentChapterIndex(), currentChapter);
                // Builds the current chapter's HTML with a running word count of 0; the whole-book
                // pass in RenderAllChapterInBackground supplies real running totals.
                genBookChapter.generateHTMLContentChapter(currentChapter, false, 0, SessionInfo.memberid);
                // Highlights and notes touch views, so they are loaded on the UI thread after
                // parsing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadHighlightAndNote();
                    }
                });


            } else {
                Toast.makeText(this, R.string.error_content_changed, Toast.LENGTH_LONG).show();
                BookLibraryNewActivity.needRefreshBookList = true;
                Common.cleanCachedIfRemoveEpub(epubId);
                closeAndGoback();
            }
        } catch (final Exception e) {

            // writing error to the book folder
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The exception message and stack trace are appended to error.log in the
                    // book's folder, then the user sees an error, the library is flagged for
                    // refresh and the reader closes.
                    Common.saveTextToFileInEpubIdFolder("error.log", epubId, e.getMessage() + Log.getStackTraceString(e), true);
                    Toast.makeText(RenderActivity.this, R.string.error_content_changed, Toast.LENGTH_LONG).show();
                    BookLibraryNewActivity.needRefreshBookList = true;
                    closeAndGoback();
                }
            });

        }
        return currentChapter;
    }

    /**
     * Shows the chapter, then fills the TOC and bookmark lists; nothing is done for a null
     * chapter.
     */
    private void loadBookOnStartingApp(final BookChapter chapter, BookCaching bookCaching) {


        if (chapter != null) {
            //show chapter
            logStep("Start loading chapter html.");
            loadWebviewWithChapter(chapter, true);
            loadTocs();
            loadBookmarkFromCached(bookCaching.getBookmarks());
        }
    }

    /**
     * Binds the reader views, measures the display and creates every popup. Each popup width comes
     * from the integer tag on its layout, read as dp: a tag of "320" at density 2 gives 640
     * pixels.
     */
    private void InitUIAndEvent() {
        contentLayout = (FrameLayout) findViewById(R.id.content);
        readerLayout = (RelativeLayout) findViewById(R.id.layoutReader);
        headerLayout = (RelativeLayout) findViewById(R.id.header);
        footerLayout = (RelativeLayout) findViewById(R.id.footer);
        layoutTOCNOTEBOOKMARK = (LinearLayout) findViewById(R.id.layoutTOCNOTEBOOKMARK);
        pageCurlView = (PageCurlView) findViewById(R.id.pageCurlView);
        framePageCurl = (FrameLayout) findViewById(R.id.framePageCurl);

        bookcontent = (FrameLayout) findViewById(R.id.bookcontent);
        pageCurlView.setReader(this);



        btnToc2 = (Button) findViewById(R.id.btnToc2);
        btnBookMark = (Button) findViewById(R.id.btnBookmark);
        btnNote2 = (Button) findViewById(R.id.btnNote2);
        btnBookMarkCurrentPage = (ImageButton) findViewById(R.id.btnBookmark2);
        pageSeek = (SeekBar) findViewById(R.id.pageSeek);
        txtCurrentPage = (TextView) findViewById(R.id.txtCurrentPage);
        txtCurrentChapterText = (TextView) findViewById(R.id.txtCurrentChapter);
        // Display metrics are captured once here and reused for every dp conversion of popup sizes
        // and offsets.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        currentDisplayMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(currentDisplayMetrics);

        // get the layout inflater
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        vSetting = inflater.inflate(R.layout.reader_popup_setting, null);
        int popUpSettingWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                Integer.parseInt(vSetting.findViewById(R.id.bgsetting).getTag().toString()),
                currentDisplayMetrics);

        popupSetting = new PopupWindow(vSetting, popUpSettingWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        popupSetting.setBackgroundDrawable(new BitmapDrawable());
        popupSetting.setOutsideTouchable(true);

        vSearch = inflater.inflate(R.layout.reader_popup_search, null);
        int popupSearchWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                Integer.parseInt(vSearch.findViewById(R.id.bgsearch).getTag().toString()),
                currentDisplayMetrics);

        popupSearch = new PopupWindow(vSearch, popupSearchWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        popupSearch.setBackgroundDrawable(new BitmapDrawable());
        popupSearch.setOutsideTouchable(true);

        vHighlightColor = inflater.inflate(R.layout.reader_context_highlight, null);
        popupHighlightColor = new PNCPopupWindow(vHighlightColor, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupHighlightColor.setBackgroundDrawable(new BitmapDrawable());
        popupHighlightColor.setOutsideTouchable(false);

        vNote = inflater.inflate(R.layout.reader_popup_note, null);
        // The note popup width is the tag in dp; its height is 240 dp when that tag is 300 and 300
        // dp for any other tag. At density 1.5 a tag of 300 gives 450 by 360 pixels.
        int widthNote = Integer.parseInt(vNote.findViewById(R.id.noteHeader).getTag().toString()) ;
        int popUpNoteHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, widthNote == 300 ? 240 : 300,
                currentDisplayMetrics);
        int popUpNoteWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                widthNote,
                currentDisplayMetrics);

        // The same note view is given both to this popup window and to the dialog below.
        // displayNotePopup shows the dialog, while popupNote carries the editing state: highlight
        // id, create or update type, colour and the updatingNote flag.
        popupNote = new PNCPopupWindow(vNote, popUpNoteWidth, popUpNoteHeight, false);
        popupNoteDlg = new Dialog(this, R.style.TransparentDialog);
        popupNoteDlg.setContentView(vNote);
        popupNoteDlg.setCancelable(true);
        popupNoteDlg.setCanceledOnTouchOutside(false);

        vBookInfo = inflater.inflate(R.layout.reader_popup_book_info, null);
        int popUpInfoWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(vBookInfo.findViewById(R.id.layoutInfo).getTag().toString()),
                currentDisplayMetrics);
        popupBookInfo = new PopupWindow(vBookInfo, popUpInfoWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        popupBookInfo.setBackgroundDrawable(new BitmapDrawable());
        popupBookInfo.setOutsideTouchable(true);

        vShare = inflater.inflate(R.layout.reader_context_share, null);
        popupShare = new PopupWindow(vShare, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        popupShare.setBackgroundDrawable(new BitmapDrawable());
        popupShare.setOutsideTouchable(true);
        // Touches on the content layout outside the WebView and more than 60 pixels from the top
        // turn pages: left of the WebView goes back, right of it goes forward. These turns happen
        // only while mCurl_CouldGotoNextPage is true, which resetCurlParam sets.
        contentLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (x < webview.getLeft() && y > 60) {
                    if (mCurl_CouldGotoNextPage) {
                        initTouchDownForCurlPage(event);
                        initCurlPageAndFlip(false);
                        gotoPreviousPage();
                    }

                } else {
                    if (x > webview.getRight() && y > 60) {
                        if (mCurl_CouldGotoNextPage) {
                            initTouchDownForCurlPage(event);
                            initCurlPageAndFlip(true);
                            gotoNextPage();
                        }
                    }
                }

                // Returning false leaves the event unconsumed, so the layout's other touch
                // handling still runs.
                return false;
            }
        });
        btnCover = (ImageView) findViewById(R.id.btnCover);
        btnCover.setImageResource(R.drawable.ic_launcher);
        // Jumps to page 0 of the first chapter, which holds the cover, and hides all menus.
        btnCover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // jump to cover image
                BookChapter coverChapter = bookCaching.getBookChapters().get(0);
                setCurrentPageStatus(0, 0, coverChapter);
                loadWebviewWithChapter(coverChapter, false);
                headerLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
                layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
            }
        });
        lvToc = (ListView) findViewById(R.id.lvTOC);
        lvBookMark = (ListView) findViewById(R.id.lvBookmark);
        lvNote = (ListView) findViewById(R.id.lvNote);

        // popup image
        View popupView = inflater.inflate(R.layout.open_image_popup, null);
        // Full-screen popup used by message 7 to show a tapped image.
        openedImagePopup = new OpenedImagePopup(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    }

    /**
     * Orientation changes restart the reader only after the first chapter finished loading; before
     * that, onPageFinished compares the stored mode itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (launchReady) {
            reRenderIfChangedOrentation();
        }
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Stores the new orientation mode and restarts the activity, so the whole book is laid out
     * again for the new screen size.
     */
    private void reRenderIfChangedOrentation() {
        AppManager.getInstance().setPortratiMode(isPortraitMode());
        restartReader();
    }

    // Page turn animation using a captured image of the current page
    private void showCaptureImageViewBringToFront() {
        // A screenshot of the current page is laid over the content before the page changes, so
        // hideCaptureImageView can slide the old page away.
        imvCapturePage.setImageBitmap(getWebScreenShot());
        frameImageCapture.setVisibility(View.VISIBLE);
        frameImageCapture.bringToFront();
    }

    /**
     * Slides the screenshot overlay by the full display width over 450 ms: left when going
     * forward, right when going back. Any other direction hides the overlay at once.
     */
    private void hideCaptureImageView(PageDirection directAnimation) {
        TranslateAnimation animation = null;
        WindowManager manager = getWindowManager();
        Display disp = (manager.getDefaultDisplay());
        if (directAnimation == PageDirection.MOVE_TO_LEFT) {
            animation = new TranslateAnimation(0, -disp.getWidth(), 0, 0);
        } else if (directAnimation == PageDirection.MOVE_TO_RIGHT) {
            animation = new TranslateAnimation(0, disp.getWidth(), 0, 0);
        } else {
            animation = new TranslateAnimation(0, 0, 0, 0);
            frameImageCapture.setVisibility(View.GONE);
        }

        // setFillAfter keeps the overlay at its end position off screen instead of jumping back
        // over the new page.
        animation.setDuration(450); // animation duration
        animation.setFillAfter(true);
        frameImageCapture.startAnimation(animation);
    }

    /**
     * Direction for hideCaptureImageView; NONE_MOVE hides the overlay without animation.
     */
    private enum PageDirection {
        MOVE_TO_LEFT, MOVE_TO_RIGHT, NONE_MOVE
    }

    /**
     * Page-curl bookkeeping shared by the touch handlers, the page-jump message and the JS bridge;
     * chapter loads reset part of it through resetCurlWhenGotoNewChapter.
     */
    private int mCurl_CurlAction = 0;
    int mCurl_LastTuningDirection = 0;//left: -1; right: 1 - stable: 0

    boolean mCurl_StopMakeCurlImageWhenReturn = false;
    public boolean mCurl_CouldHideCurlPageByJs = false;
    public boolean mCurl_CouldHideCurlPageByMoving = true;
    public boolean mCurl_CouldHideCurlPageByCurl = true;
    /**
     * Gates page turns from touches in the margins beside the WebView.
     */
    public boolean mCurl_CouldGotoNextPage = false;
    public boolean mCurl_IsLoadNewChapter = false;
    private boolean mCurl_IsNeedToRefreshAllFlipImage = false;

    Bitmap mCurl_LeftImg = null;
    Bitmap mCurl_CurrImg = null;
    Bitmap mCurl_RightImg = null;

    /**
     * While true, gotoNextPage and gotoPreviousPage do nothing.
     */
    boolean mCurl_IsMakingFlipImgs = false;
    boolean mCurl_BackFromPreviousChapter = false;

    /**
     * Called at the start of startingReader to allow margin page turns again.
     */
    private void resetCurlParam() {
        mCurl_CouldGotoNextPage = true;
        mCurl_BackFromPreviousChapter = true;
    }

    /**
     * Only logs the current curl action; the curl position and flip images are left untouched.
     */
    public void initCurlPageAndFlip(boolean fromRight) {
        Log.e("Flip Page", "CURL PAGE by CLICK ....." + mCurl_CurlAction);
    }

    public void initCurlPageWithMoving(MotionEvent ev) {
        Log.e("Flip Page", "CURL PAGE by MOVING ....." + mCurl_CurlAction);
    }

    public void checkChangePageWhenFinishCurl() {
    }

    public void hideCurlPageAndMakeFlipImage(boolean makeFlip) {
    }

    public void releaseCurlPage() {
    }

    /**
     * The curl frame being visible counts as a page turn in progress; onMenuClick leaves the bars
     * unchanged then.
     */
    public boolean isTurningPage() {
        return framePageCurl.getVisibility() == View.VISIBLE;
    }

    public void initTouchDownForCurlPage(MotionEvent ev) {
    }

    public synchronized void makeFlipImage() {
    }

    public synchronized void makeLeftCurlImage() {
    }

    public synchronized void makeRightImage() {
    }

    public synchronized void finishMakeCurlImage() {
    }

    /**
     * Retakes the current flip image only when one already exists.
     */
    public void refreshCurrentFlipImage() {
        if (mCurl_CurrImg != null) {
            mCurl_CurrImg = getWebScreenShot();
        }
    }

    Bitmap defaultPageBitmap;


    /**
     * Decodes a blank page picture matching the theme: index 1 yellow, 2 black, anything else
     * white, including -1 and 0. The previous bitmap is recycled first, so a bitmap returned
     * earlier must not be drawn after a new call.
     */
    Bitmap getDefaultPage() {
        if (defaultPageBitmap != null) {
            defaultPageBitmap.recycle();
        }

        int colorIndex = bookState.getPositionThemeCheck();
        if (colorIndex == 1) {
            defaultPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_yellow);
        } else if (colorIndex == 2) {
            defaultPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_black);
        } else {
            defaultPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_white);
        }

        return defaultPageBitmap;
    }

    /*
     * gText : Text to draw on image
       bitmap : Image on which text is to draw
     * */
    private Bitmap drawText(String gText, Bitmap bitmap) {
        // Draws text in red with a black shadow at 30 dp, centred on a copy of the bitmap; the
        // copy is made mutable because a Canvas needs a mutable bitmap.
        Bitmap.Config bitmapConfig =
                bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        bitmap = bitmap.copy(bitmapConfig, true);
        final float scale = this.getResources().getDisplayMetrics().density;
        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // text size in pixels
        paint.setTextSize((int) (30 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // Centre from the measured bounds: on a 1080 by 1920 bitmap with text 300 by 60 pixels, x
        // = (1080 - 300) / 2 = 390 and the baseline y = (1920 + 60) / 2 = 990.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Captures the content container through the drawing cache. Each call recycles the bitmap
     * returned by the previous call, and any exception yields null.
     */
    private Bitmap getWebScreenShot() {
        try {
            bookcontent.setDrawingCacheEnabled(true);
            webview.setDrawingCacheEnabled(true);
            if (mBitmap != null) {
                mBitmap.recycle();
            }

            // Copies the drawing cache into a new bitmap because the cache is destroyed right
            // after.
            mBitmap = Bitmap.createBitmap(bookcontent.getDrawingCache());

            // Caching is switched off again so the views go back to drawing live instead of from a
            // frozen cache.
            webview.destroyDrawingCache();
            bookcontent.destroyDrawingCache();
            bookcontent.setAlwaysDrawnWithCacheEnabled(false);
            bookcontent.setDrawingCacheEnabled(false);
            webview.setAlwaysDrawnWithCacheEnabled(false);
            webview.setDrawingCacheEnabled(false);

            return mBitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void viewCapturePage(boolean show, Bitmap img) {
    }

    /**
     * Both sizes are 0 until the content view has been bound.
     */
    public int getReaderWidth() {
        return bookcontent == null ? 0 : bookcontent.getWidth();
    }

    public int getReaderHeight() {
        return bookcontent == null ? 0 : bookcontent.getHeight();
    }

    /**
     * Marks that a new chapter is loading and that every flip image must be rebuilt.
     */
    private void resetCurlWhenGotoNewChapter() {
        mCurl_IsLoadNewChapter = true;
        mCurl_IsNeedToRefreshAllFlipImage = true;
        mCurl_CouldHideCurlPageByCurl = true;
    }

    /**
     * Shows the loading indicator, builds the chapter HTML on a worker thread, then loads it into
     * the hidden WebView on the UI thread. The rest of the setup happens in onPageFinished;
     * launchApp tells it whether to run the launch-only steps.
     */
    private void loadWebviewWithChapter(final BookChapter chapter, final boolean launchApp) {
        showLoading();
        resetCurlWhenGotoNewChapter();
        setBackground();
        logStep("Start load html thread");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Full page HTML built from the chapter, the chapter and TOC lists, the member id
                // and the book metadata.
                final String html_value = GenBookChapterHTML.getHtmlString(chapter, RenderActivity.this,
                        bookCaching.getBookChapters(), bookCaching.getBookTocs(), false,
                        epubId, SessionInfo.memberid, bookCaching.getBookMeta());
                RenderActivity.logStep("HTML Loaded");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Missing HTML only shows an error and hides the loading indicator; the
                        // position written earlier by setCurrentPageStatus is kept.
                        if (html_value == null) {
                            Toast.makeText(RenderActivity.this, R.string.error_content_not_found, Toast.LENGTH_LONG).show();
                            hideLoading();
                        } else {

                            logStep("Update UI for HTML.");
                            // Cleared just before loading so onPageFinished runs its setup for
                            // this document.
                            loadDone = false;
                            webview.setLaunchApp(launchApp);
                            Log.i("Render in foreground", "CHAPTER IS STARTED RENDER: " + chapter.getFilePath());

                            logStep("Applying html to webview.");
                            webview.setVisibility(View.GONE);
                            webview.loadDataWithBaseURL(null, html_value, "text/html", "UTF-8", null);
                            currentChapterContent = html_value;
                            logStep("Applied html to webview.");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Binds the reader WebView and configures it: JavaScript on, file and content access for local
     * chapter files and images, no HTTP cache, software layer, no scrollbars. It also installs the
     * page bridge, the load-finished handler, long-click selection and the clipboard hook.
     */
    public void loadMonocle() {
        webview = (MyWebView) findViewById(R.id.webview);
        WebSettings webviewSetting = webview.getSettings();
        webviewSetting.setRenderPriority(RenderPriority.HIGH);
        webviewSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webviewSetting.setJavaScriptEnabled(true);

        webviewSetting.setLightTouchEnabled(false);
        webviewSetting.setAllowFileAccess(true);
        webviewSetting.setAllowContentAccess(true);
        webviewSetting.setAppCacheEnabled(true);
        webviewSetting.setDatabaseEnabled(true);
        webviewSetting.setSaveFormData(true);
        webviewSetting.setDomStorageEnabled(true);
        webviewSetting.setPluginState(PluginState.ON);

        webview.clearHistory();
        webview.clearFormData();
        webview.clearCache(true);
        webview.setScrollbarFadingEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        jsi = new JSInterface(this, this, webview);
        // Page scripts reach the bridge under this name; loadTheme, for example, calls
        // window.api.createFlipImages().
        webview.addJavascriptInterface(jsi, "api");
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                webview.onScaleChanged(oldScale, newScale);
            }

            // Per-document setup after the HTML loads: bridge handler, font size and brightness,
            // theme, chapter CSS rule, launch checks, preloading neighbours, the post-seek check,
            // and finally a background save followed by a TOC list refresh.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadDone)
                {
                    logStep("Processing setWebViewClient with chapter index: " + bookState.getCurrentChapterIndex());
                    webview.setIWebViewHanlder(RenderActivity.this);
                    Log.e("WEBVIEW", "width = " + Integer.toString(webview.getWidth()));

                    loadFontSize(webview);
                    logStep("Processing set theme.");
                    loadTheme(false);
                    // Sending the chapter CSS rule starts the page script's layout, which later
                    // reports the chapter page count through updateViewPageStatus.
                    jsi.addCSSRuleChapter(bookState.getCurrentChapterIndex());
                    loadDone = true;

                    // Runs only for the first load after a launch or an orientation change.
                    if (webview.isLaunchApp() || webview.isChangeOrentationMode()) {
                        webview.setChangeOrentationMode(false);
                        boolean needRefresh = false;
                        List<Note> listNotes = BookMetadataManager.getInstance(RenderActivity.this).getNoteList();
                        for (Note note : listNotes) {
                            if (!note.getSt().isDeleted()) {
                                if (!note.isValidPage()) {
                                    needRefresh = true;
                                    break;
                                }
                            }
                        }

                        if (!needRefresh) {
                            List<Highlight> listHighlihts = BookMetadataManager.getInstance(RenderActivity.this).getHighlightList();
                            for (Highlight hl : listHighlihts) {
                                if (!hl.isDeleted() && !hl.isValidPage()) {
                                    break;
                                }
                            }
                        }

                        // Before the reader is ready, an orientation different from the stored one
                        // restarts the reader so pages are laid out for the current screen.
                        if (!launchReady && isPortraitMode() != AppManager.getInstance().isPortratiMode()) {
                            reRenderIfChangedOrentation();
                        }
                        launchReady = true;
                        // The whole-book render needs the parser, so on the cached fast path it
                        // starts only if parsing already finished.
                        if (genBookChapter != null) {
                            renderChaptersContent();
                        }
                    }
                    // preload html of the adjacent chapters
                    nextChapterContent = null;
                    previousChapterContent = null;
                    // Neighbours are preloaded only when this chapter already has a page count:
                    // the previous chapter when this is not the first, the next when this is not
                    // the last.
                    if (getCurrentChapter().getPageCount() > 0) {
                        logStep("Load next chapter content from: " + bookState.getCurrentChapterIndex());
                        if (bookState.getCurrentChapterIndex() > 0) {
                            new GenerateNextChapter(bookState.getCurrentChapterIndex() - 1, false).execute();
                        }
                        if (bookCaching.getBookChapters().size() > bookState.getCurrentChapterIndex() + 1) {
                            new GenerateNextChapter(bookState.getCurrentChapterIndex() + 1, true).execute();
                        }
                    }

                    // Passing true allows one retry 500 ms later when the page estimate is not
                    // ready yet.
                    checkAfterLoadChapter(true);
                    logStep("End of loading chapter html.");

                    // Saving happens on a worker thread; the TOC list highlight is then refreshed
                    // on the UI thread with the WebView's page and chapter.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cacheBookStatus();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    chapterAdapter.notifyDataSetChanged(webview.getCurrentPage(), webview.getCurrentChapterIndex());
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        webview.bringToFront();
        webview.setHapticFeedbackEnabled(false);
        webview.setLongClickable(true);
        // Records the touch position first. On Lollipop and later it returns false so the
        // WebView's own text selection handles the press; on older versions the app's selection
        // popup opens and the press is consumed.
        webview.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    webview.startingTouchCurrentPosition();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return false;
                    } else {
                        webview.openSelectedTextPopup();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Text copied to the clipboard becomes the bridge's selected text, which highlights, notes
        // and sharing read later; selection mode ends.
        webview.setOnClipboardText(new Runnable() {
            @Override
            public void run() {
                if (webview.getmClipboard() != null) {
                    jsi.setStrContentOfSelectText(webview.getmClipboard().getText().toString());
                    isSelectTextMode = false;
                    isSelectText = -1;
                }
            }
        });
    }

    /**
     * Called from the page bridge; switches to the UI thread before storing the count.
     */
    public void updateChapterTotalAndMakeFlip(final int totalPage) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCurrentChapterPageCount(totalPage);
                makeFlipImage();
            }
        });
    }

    /**
     * Called by the page script with the chapter's laid-out page count. Stores the count,
     * re-estimates the book total and rewrites the position. Coming back from the next chapter it
     * jumps to the last page, e.g. page 11 of 12; otherwise it restarts the paging task. Finally
     * highlights and the bottom bar are refreshed.
     */
    public void updateViewPageStatus(final int newPageCount, final int chapterIndex) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCurrentChapterPageCount(newPageCount);
                totalPage = getEstimateTotalPage();
                logStep("AFTER RECEIVED FROM JS, REESTIMATED TOTAL BOOK PAGE: " + totalPage + " - NEW CHAPTER PAGE: " + newPageCount);
                setCurrentPageStatus(bookState.getCurrentPageInchapter(), chapterIndex, webview.getCurrentChapter());
                // The earlier position written when paging back was only pageCount - 1 of an old
                // count; the real count is known now.
                if (isLoadToPreviousChapter) {
                    logStep("XX12");
                    gotoPageInCurrentChapter(newPageCount - 1);
                    isLoadToPreviousChapter = false;
                } else {
                    // Only the latest paging task is kept, so repeated reports do not pile up
                    // tasks.
                    if (bpt != null) {
                        bpt.cancel(true);
                    }
                    bpt = new BookPagingTask();
                    bpt.execute();
                }

                loadHighlightAndNote();
                updateBottomViewInfo();
            }
        });
    }

    /**
     * Whole-book render task; onDestroy cancels it, and renderChaptersContent replaces it.
     */
    private RenderAllChapterInBackground renderBgThread;

    /**
     * Cancels the previous render without interrupting it and starts a new one. A cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so only the last run can mark the
     * metadata as generated.
     */
    private void renderChaptersContent() {
        if (renderBgThread != null) {
            renderBgThread.cancel(false);
        }

        renderBgThread = new RenderAllChapterInBackground();
        renderBgThread.execute();
    }

    /**
     * Builds every chapter's HTML once per book to learn word totals and page starts. It runs only
     * while the metadata is not yet marked generated; afterwards the whole pass is skipped.
     */
    private class RenderAllChapterInBackground extends AsyncTask<Void, String, Void> {

        private int totalWord = 0;

        @Override
        protected Void doInBackground(Void... params) {
            int startPage = 0;
            totalWord = 0;
            // The running word total is passed into each chapter, so positions count from the
            // start of the book.
            if (!bookMeta.getGeneratedSucceeed() && genBookChapter != null) {
                for (int i = 0; i < genBookChapter.getChapters().size(); i++) {
                    BookChapter chapter = genBookChapter.getChapters().get(i);
                    // Chapters with spine index -1 are skipped and get no start page.
                    if (chapter.getSpineReferenceIndex() != -1) {
                        HtmlGenerateResult genResult = genBookChapter.generateHTMLContentChapter(chapter, true, totalWord, SessionInfo.memberid);
                        totalWord = genResult.totalWords;
                        // Start pages accumulate page counts: chapters with 5, 8 and 3 pages start
                        // at pages 0, 5 and 13.
                        chapter.setStartPageNumber(startPage);
                        startPage += chapter.getPageCount();
                        logStep("GENERATING BOOKDATA FOR CHAPTER: " + i);
                    }
                }
            }

            return null;
        }

        /**
         * Stores the book word total, marks generation done so later launches skip the pass, and
         * saves.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!bookMeta.getGeneratedSucceeed()) {
                bookMeta.setTotalWords(totalWord);
                bookMeta.setGeneratedSucceeed(true);
                cacheBookStatus();
            }
        }
    }

    /**
     * Starts a task whose only effect once it finishes is saving the book state.
     */
    private void updateHighlightAndBookmark() {
        new updateHighlightAndBookmarkThread().execute();
    }

    private class updateHighlightAndBookmarkThread extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            logStep("========> THUC HIEN UPDATE LAI BOOKMARK VA NOTE-HIGHLIGHT.");

            if (bookmarkAdapter != null) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            cacheBookStatus();
        }
    }

    /**
     * Re-estimates the book page total off the UI thread, then re-applies the WebView's current
     * page so the position follows the new layout.
     */
    private class BookPagingTask extends AsyncTask<Bundle, Integer, Exception> {

        @Override
        protected Exception doInBackground(Bundle... args) {
            // Writes the shared totalPage field from the worker thread; updateBottomViewInfo
            // recomputes it on the UI thread.
            totalPage = getEstimateTotalPage();
            updateHighlightAndBookmark();
            return null;
        }

        /**
         * Runs on the UI thread after the background step, moving to the page the WebView reports.
         */
        @Override
        protected void onPostExecute(Exception result) {
            webview.refreshDrawableState();
            int page = webview.getCurrentPage();
            logStep("XX13");
            gotoPageInCurrentChapter(page);
            super.onPostExecute(result);
        }
    }

    /**
     * Generates one neighbouring chapter's HTML into the next or previous slot. While the parser
     * does not exist yet it schedules a fresh copy of itself 200 ms later on the main thread,
     * repeating until parsing completes.
     */
    private class GenerateNextChapter extends AsyncTask<Void, String, Void> {
        private int loadingChapter = 0;
        private boolean isNextChapter = false;

        public GenerateNextChapter(int chapterIndex, boolean isNext) {
            this.isNextChapter = isNext;
            this.loadingChapter = chapterIndex;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // The index is only range-checked by the caller in onPageFinished.
            if (genBookChapter != null) {
                final BookChapter nextChapter = bookCaching.getBookChapters().get(loadingChapter);
                if (isNextChapter) {
                    nextChapterContent = GenBookChapterHTML.getHtmlString(nextChapter, RenderActivity.this,
                            bookCaching.getBookChapters(), bookCaching.getBookTocs(),
                            false, epubId, SessionInfo.memberid, bookCaching.getBookMeta());
                } else {
                    previousChapterContent = GenBookChapterHTML.getHtmlString(nextChapter, RenderActivity.this,
                            bookCaching.getBookChapters(), bookCaching.getBookTocs(),
                            false, epubId, SessionInfo.memberid, bookCaching.getBookMeta());
                }

                Log.i("Chapter loaded", "Next chapter auto loaded");
            } else {
                // book data not ready yet, retry shortly
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A Handler created inside runOnUiThread belongs to the main looper, so
                        // the retry is started from the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new GenerateNextChapter(loadingChapter, isNextChapter).execute();
                            }
                        }, 200);
                    }
                });
            }

            return null;
        }
    }

    /**
     * Returns null when the index is past the end of the list; a negative index is not checked.
     */
    public Note getBookNote(int index) {
        return BookMetadataManager.getInstance(this).getNoteList().size() > index ? BookMetadataManager.getInstance(this).getNoteList().get(index) : null;
    }

    public Highlight getBookHighlight(int index) {
        return BookMetadataManager.getInstance(this).getHighlightList().size() > index ? BookMetadataManager.getInstance(this).getHighlightList().get(index) : null;
    }

    /**
     * Needs the parser's TOC list, so it must not be called before parsing finishes.
     */
    public BookToc getBookToc(int index) {
        return genChapter.getArrTocs().size() > index ? genChapter.getArrTocs().get(index) : null;
    }

    /**
     * Starts text selection. Froyo and older get a simulated left-shift press sent to the WebView;
     * newer versions only set the flag to 0. A failure on the old path is rethrown as an
     * AssertionError.
     */
    public void enableSelectText() {
        isSelectTextMode = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            try {
                KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
                shiftPressEvent.dispatch(webview, null, webview);

            } catch (Exception e) {
                throw new AssertionError(e);
            }
        } else {
            isSelectText = 0;
        }
    }

    public int getIsSelectText() {
        return isSelectText;
    }

    public void setIsSelectText(int mIsSelectText) {
        this.isSelectText = mIsSelectText;
    }

    /**
     * Posts the script to the WebView's queue, so it can be called from any thread; with no
     * WebView it does nothing. "CleanSearchResult();" becomes "javascript:CleanSearchResult();".
     */
    public void executeJs(final String scriptSrc) {

        if (webview != null) {

            webview.post(new Runnable() {

                @Override
                public void run() {
                    webview.loadUrl("javascript:" + scriptSrc);
                }
            });
        }
    }

    public void gotoLibrary(View v) {
        closeAndGoback();
    }

    /**
     * Writes each TOC entry's page number into the page's section element: the chapter's start
     * page plus the entry's page in the chapter, e.g. 40 + 3 = 43. Entries with no chapter show 0.
     */
    private void updateTableOfContents() {
        for (BookToc toc : genChapter.getArrTocs()) {
            int viewPage = 0;
            if (toc.getChapterIndex() != -1) {
                BookChapter chapter = genBookChapter.getChapters().get(toc.getChapterIndex());
                if (chapter != null) {
                    viewPage = chapter.getStartPageNumber() + toc.getPageInChapter();
                }
            }
            // The TOC id is used inside a jQuery selector, so ids must be valid in a CSS id
            // selector.
            String js = "$('#section-" + toc.getId() + " .page-number').html('" + viewPage + "');";
            webview.loadUrl("javascript:(function(){" + js + "})()");
        }
    }

    /**
     * Links TOC entries to chapters by matching each chapter's resource id with the entry's spine
     * reference; every matching entry gets the chapter index. Chapters without a spine entry or
     * without an index are skipped.
     */
    private void calculateIndexNumberForToc() {
        for (BookChapter chapter : genBookChapter.getChapters()) {
            int chapterIndex = genBookChapter.getChapterIndex(chapter);
            if (chapter.getSpineReferenceIndex() != -1 && chapterIndex != -1) {
                for (int i = 0; i < genChapter.getArrTocs().size(); i++) {
                    BookToc toc = genChapter.getArrTocs().get(i);
                    if (chapter.getResource().getId().equals(toc.getSpineIdRef())) {
                        toc.setChapterIndex(chapterIndex);
                        // Depth 0 marks a top-level entry, which opens at the first page of its
                        // chapter; nested entries keep their stored page.
                        if (toc.getDepth() == 0) {
                            // TOC parent
                            toc.setPageInChapter(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the TOC, bookmark and note panel. Opening it reloads the cover and refreshes all
     * three lists, so bookmarkAdapter and noteAdapter must already exist.
     */
    public void gotoToc(View v) {
        if (layoutTOCNOTEBOOKMARK.getVisibility() == View.GONE) {
            layoutTOCNOTEBOOKMARK.setVisibility(View.VISIBLE);
            layoutTOCNOTEBOOKMARK.bringToFront();
            setCoverImageInToc();
            // Both adapters are created only after a chapter has loaded (loadBookmarkFromCached
            // and loadHighlightAndNote).
            bookmarkAdapter.notifyDataSetChanged();
            noteAdapter.notifyDataSetChanged();
            if (genBookChapter != null) {
                chapterAdapter.notifyDataSetChanged(webview.getCurrentPage(), genBookChapter.getCurrentChapterIndex());
            } else {
                chapterAdapter.notifyDataSetChanged(webview.getCurrentPage(), webview.getCurrentChapterIndex());
            }
        } else {
            layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
            webview.bringToFront();
        }
    }

    /**
     * Toggles the book info popup, filling name, category and author from the book record before
     * showing it.
     */
    public void showInfo(View v) {
        if (popupBookInfo.isShowing()) {
            popupBookInfo.dismiss();
            infoPopupShowing = false;
        } else {
            tvBookName.setText(epub.getName());
            tvSubject.setText(epub.getCategory());
            tvCreator.setText(epub.getAuthor());

            // Offsets are 7 dp and 40 dp from the top-left corner: at density 2 that is 14 by 80
            // pixels.
            int xOffset = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 7,
                    currentDisplayMetrics);
            int yOffset = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 40,
                    currentDisplayMetrics);

            popupBookInfo.showAtLocation(v, Gravity.LEFT | Gravity.TOP, xOffset,
                    yOffset);
            popupBookInfo.setFocusable(true);
            popupBookInfo.update();
            infoPopupShowing = true;
        }
    }

    /**
     * Opens the settings popup 40 dp below the top at the right edge; on Android N and later the x
     * offset is computed instead of using right gravity.
     */
    public void changeTextSize(View v) {
        layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
        int yOffset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40,
                currentDisplayMetrics);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            popupSetting.showAtLocation(v, Gravity.NO_GRAVITY, getWindowSize().y - popupSetting.getWidth(), yOffset);
        } else {
            popupSetting.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0,
                    yOffset);
        }
        popupSetting.setFocusable(true);
        popupSetting.update();
    }

    /**
     * Returns the display size in pixels with x as width and y as height.
     */
    private Point getWindowSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        return new Point(width, height);
    }

    /**
     * Toggles the search popup and hides the TOC panel when opening it.
     */
    public void search(View v) {
        if (popupSearch.isShowing()) {
            popupSearch.dismiss();
        } else {
            layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
            int yOffset = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 40,
                    currentDisplayMetrics);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupSearch.showAtLocation(v, Gravity.NO_GRAVITY, getWindowSize().y - popupSetting.getWidth(), yOffset);
            } else {
                popupSearch.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0,
                        yOffset);
            }
            popupSearch.setFocusable(true);
            popupSearch.update();
        }
    }


    /**
     * Adds a bookmark at the current chapter with the reading percentage, the estimated word
     * position and the chapter's page and word counts. It then saves and refreshes the list and
     * the bookmark icon; getCurrentPercent also stores the new percentage.
     */
    public void bookmark(View v) {
        bookmarkAdapter.bookmark(bookState.getCurrentChapterIndex(),
                getCurrentPercent(),
                getCurrentEstimatePositionInChapter(),
                getCurrentChapter().getPageCount(),
                getCurrentChapter().getTotalWords());
        cacheBookStatus();
        bookmarkAdapter.notifyDataSetChanged();
        updateBookmarkButton();
    }

    /**
     * The three tab handlers highlight their own button with the tab colour and white text, reset
     * the others to white with black text, and show only their own list.
     */
    public void gotoToc2(View v) {
        Resources res = getResources();
        btnToc2.setBackgroundColor(res.getColor(R.color.color_tab_title));
        btnBookMark.setBackgroundColor(res.getColor(android.R.color.white));
        btnNote2.setBackgroundColor(res.getColor(android.R.color.white));

        btnToc2.setTextColor(res.getColor(R.color.white));
        btnBookMark.setTextColor(res.getColor(R.color.black));
        btnNote2.setTextColor(res.getColor(R.color.black));
        lvToc.setVisibility(View.VISIBLE);

        lvToc.bringToFront();
        lvBookMark.setVisibility(View.GONE);
        lvNote.setVisibility(View.GONE);
    }

    public void viewBookmark(View v) {
        Resources res = getResources();
        btnToc2.setBackgroundColor(res.getColor(R.color.white));
        btnBookMark.setBackgroundColor(res.getColor(R.color.color_tab_title));
        btnNote2.setBackgroundColor(res.getColor(android.R.color.white));
        btnToc2.setTextColor(res.getColor(R.color.black));
        btnBookMark.setTextColor(res.getColor(R.color.white));
        btnNote2.setTextColor(res.getColor(R.color.black));
        bookmarkAdapter.notifyDataSetChanged();
        lvBookMark.setVisibility(View.VISIBLE);
        lvBookMark.bringToFront();

        lvToc.setVisibility(View.GONE);
        lvNote.setVisibility(View.GONE);

    }

    public void viewNote(View v) {
        Resources res = getResources();
        btnToc2.setBackgroundColor(res.getColor(R.color.white));
        btnBookMark.setBackgroundColor(res.getColor(R.color.white));
        btnNote2.setBackgroundColor(res.getColor(R.color.color_tab_title));
        btnToc2.setTextColor(res.getColor(R.color.black));
        btnBookMark.setTextColor(res.getColor(R.color.black));
        btnNote2.setTextColor(res.getColor(R.color.white));

        lvNote.setVisibility(View.VISIBLE);
        noteAdapter.notifyDataSetChanged();
        lvToc.setVisibility(View.GONE);
        lvBookMark.setVisibility(View.GONE);
    }

    /**
     * Swaps between the WebView and the TOC list, hiding the bookmark and note lists either way.
     */
    public void openToc() {
        if (webview.getVisibility() == View.GONE) {
            webview.bringToFront();
            webview.setVisibility(View.VISIBLE);
            lvToc.setVisibility(View.GONE);
            lvBookMark.setVisibility(View.GONE);
            lvNote.setVisibility(View.GONE);
        } else {
            webview.setVisibility(View.GONE);
            lvBookMark.setVisibility(View.GONE);
            lvNote.setVisibility(View.GONE);
            lvToc.setVisibility(View.VISIBLE);
            lvToc.bringToFront();
        }
    }

    /**
     * Creates the chapter adapter only if parsing has not already done so; choosing an entry opens
     * its chapter and hides all menus.
     */
    public void loadTocs() {
        if (chapterAdapter == null) {
            chapterAdapter = new BookChapterAdapter(this, bookCaching.getBookTocsArr(), bookCaching.getBookChapters());
        }
        lvToc.setAdapter(chapterAdapter);
        lvToc.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                BookToc toc = (BookToc) lvToc.getItemAtPosition(position);
                gotoChapterByToc(toc);
                logStep("CHECK CHAPTER INDEX: " + toc.getChapterIndex());
                headerLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
                layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the cover from the book's image URL into the cover button asynchronously, with the
     * store's default cover drawable passed to the loader.
     */
    private void setCoverImageInToc() {
        if (epub != null) {
            DownloadImageTask loader = new DownloadImageTask(btnCover, this,
                    getResources().getDrawable(R.drawable.store_cover_default),
                    false);
            loader.execute(epub.getFixedUrl());
        }
    }

    /**
     * Tap handler from the page. A tap while the info popup is open only clears that flag.
     * Otherwise the menus toggle 400 ms later, unless a popup is open or canChangeReadingMenu was
     * cleared in the meantime; in that case the flag is re-armed instead.
     */
    public void changeMenuFromClick() {
        if (infoPopupShowing) {
            infoPopupShowing = false;
            logStep("CLICKED: Sorry, reading info are showing");
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The 400 ms delay gives a long press or page jump time to clear
                            // canChangeReadingMenu before this check.
                            if (canChangeReadingMenu && !popUpShowing()) {
                                onMenuClick();
                            } else {
                                canChangeReadingMenu = true;
                                logStep("CLICKED: Sorry, reading menu are showing");
                            }
                        }
                    });

                }
            }, 400);
        }
    }

    public void cancelChangeMenuFromClick() {
        canChangeReadingMenu = false;
    }

    /**
     * True if any of the eight reader popups or dialogs is showing.
     */
    private boolean popUpShowing() {
        return popupBookInfo.isShowing() || popupSetting.isShowing()
                || popupSearch.isShowing() || popupNote.isShowing()
                || popupNoteDlg.isShowing() || popupShare.isShowing()
                || popupHighlightColor.isShowing() || openedImagePopup.isShowing();
    }

    /**
     * Toggles the header and footer while no curl turn is visible; the TOC panel is hidden either
     * way, and hiding the bars also closes the info popup and brings the WebView to the front.
     */
    public void onMenuClick() {
        if (!isTurningPage()) {
            if (headerLayout.getVisibility() == View.GONE) {
                headerLayout.setVisibility(View.VISIBLE);
                headerLayout.bringToFront();

                footerLayout.setVisibility(View.VISIBLE);
                footerLayout.bringToFront();

                layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
                layoutTOCNOTEBOOKMARK.bringToFront();

            } else {

                popupBookInfo.dismiss();
                headerLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
                layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
                webview.bringToFront();
            }
        }
    }

    /**
     * Wires the six colour buttons to the types "hltype1" to "hltype6" and the delete button.
     * Dismissing the popup clears the WebView selection.
     */
    public void layoutHighlight() {
        popupHighlightColor.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                popupHighlightColor.setFocusable(false);
                webview.clearSelection(true);
            }
        });

        ImageButton btnColor1 = (ImageButton) vHighlightColor.findViewById(R.id.btn_color1);
        btnColor1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHighlightColor("hltype1");
            }
        });

        ImageButton btnColor2 = (ImageButton) vHighlightColor.findViewById(R.id.btn_color2);
        btnColor2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHighlightColor("hltype2");
            }
        });

        ImageButton btnColor3 = (ImageButton) vHighlightColor.findViewById(R.id.btn_color3);
        btnColor3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHighlightColor("hltype3");
            }
        });

        ImageButton btnColor4 = (ImageButton) vHighlightColor.findViewById(R.id.btn_color4);
        btnColor4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHighlightColor("hltype4");
            }
        });

        ImageButton btnColor5 = (ImageButton) vHighlightColor.findViewById(R.id.btn_color5);
        btnColor5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHighlightColor("hltype5");
            }
        });

        ImageButton btnColor6 = (ImageButton) vHighlightColor.findViewById(R.id.btn_color6);
        btnColor6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHighlightColor("hltype6");
            }
        });

        // Delete acts only when the popup was opened for an existing highlight; it always closes
        // the popup.
        btnDeleteHighlight = (ImageButton) vHighlightColor.findViewById(R.id.btn_del_highlight);
        btnDeleteHighlight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupHighlightColor.type == PopupType.UPDATE && popupHighlightColor.hlId != null) {
                    jsi.removeHighlight(popupHighlightColor.hlId);
                }
                popupHighlightColor.dismiss();
            }
        });
    }

    /**
     * A new highlight is created from the current selection; an existing one is recoloured through
     * the bridge. The popup is closed in every case.
     */
    public void applyHighlightColor(String colorType) {
        if (popupHighlightColor.type == PopupType.CREATENEW) {
            logStep("BEFORE CALLING DOING HIGHLIGHT");
            doHightlight(colorType);
        } else if (popupHighlightColor.type == PopupType.UPDATE && popupHighlightColor.hlId != null) {
            jsi.updateHighlight(popupHighlightColor.hlId, colorType);
        }
        popupHighlightColor.dismiss();
    }

    /**
     * Opens the colour popup for a new highlight, hiding the delete button.
     */
    public void openNewHighlightColorPopup() {
        popupHighlightColor.hlId = null;
        popupHighlightColor.type = PopupType.CREATENEW;
        btnDeleteHighlight.setVisibility(View.GONE);
        displayPopupHighlightColor();

    }

    /**
     * Handles message 5: opens the colour popup for the highlight with this id, with delete shown.
     * An unknown id does nothing.
     */
    private void updateHighlightOnly(String hlId) {
        Log.e("CLICKED", "Highlight update popup");
        List<Highlight> list = BookMetadataManager.getInstance(this).getHighlightList();
        for (Highlight hl : list) {
            if (hl.getId().equals(hlId)) {
                popupHighlightColor.hlId = hl.getId();
                popupHighlightColor.type = PopupType.UPDATE;
                btnDeleteHighlight.setVisibility(View.VISIBLE);
                displayPopupHighlightColor();
                break;
            }

        }

    }

    /**
     * Reopens the colour popup at the WebView's last touch position.
     */
    private void displayPopupHighlightColor() {
        if (popupHighlightColor.isShowing()) {
            popupHighlightColor.dismiss();
        }
        popupHighlightColor.showAtLocation(webview, Gravity.LEFT | Gravity.TOP,
                webview.getPositionX(),
                webview.getPositionY());
        popupHighlightColor.setFocusable(true);
        popupHighlightColor.update();
    }

    /**
     * Opens the note editor for an existing highlight with updatingNote false, so saveNote
     * converts the highlight into a note.
     */
    private void updateHighlightByNotePopUp(String hlId) {
        Log.e("CLICKED", "Highlight update popup");
        List<Highlight> list = BookMetadataManager.getInstance(this).getHighlightList();
        for (Highlight hl : list) {
            if (hl.getId().equals(hlId)) {
                popupNote.hlId = hl.getId();
                popupNote.type = PopupType.UPDATE;
                popupNote.setHlColorType(hl.getHlType());
                popupNote.updatingNote = false;
                displayNotePopup("");
                break;
            }
        }

    }

    /**
     * Creates a highlight through the page function doHighlight(id, "highlight", colour, text,
     * page), using a new UUID and the escaped selected text. 500 ms later it sets the highlight
     * type with false as third argument, so the indicator is not shown on the search page.
     */
    public void doHightlight(final String colorType) {
        final String highlight_id = Common.genUUID();
        String highlight = "highlight";
        logStep("BEFORE CREATING HIGHLIGHT FROM TEXT");
        String textHighlight = jsi.getStrContentOfSelectText();
        logStep("CREATING HIGHLIGHT FROM TEXT: " + textHighlight);
        // Every value sits inside double quotes, which is why the selected text goes through
        // escapeJsString; the page is the estimated book page, not the page in the chapter.
        final String js = "javascript:doHighlight(" + "\"" + highlight_id + "\"" + ","
                + "\"" + highlight + "\"" + ","
                + "\"" + colorType + "\"" + ","
                + "\"" + escapeJsString(textHighlight) + "\"" + 
                ",\"" + (currentPage) + "\");";

        webview.loadUrl(js);
        noteAdapter.notifyDataSetChanged();
        // The Handler belongs to the calling thread's looper, so this runs on the UI thread
        // anyway; runOnUiThread then executes it directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // update Hightlight Type -- NOT NEED TO SHOW HIGHLIGHT INDICATOR ON SEARCH PAGE
                RenderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl("javascript:updateHighlightType('" + highlight_id + "', '" + colorType + "', false);");
                    }
                });

            }
        }, 500);
    }

    /**
     * Wires the note editor: six colour buttons set the pending colour, the left button saves and
     * the right button deletes or cancels. Both the popup and the dialog clear the WebView
     * selection when dismissed.
     */
    public void layoutNote() {
        textnote = (NoteEditText) vNote.findViewById(R.id.editnote);
        popupNote.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                webview.clearSelection(true);
            }
        });

        popupNoteDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webview.clearSelection(true);
            }
        });
        ImageButton btnColor1 = (ImageButton) vNote.findViewById(R.id.btn_color1_top);
        btnColor1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNote.setHlColorType("hltype1");
            }
        });

        ImageButton btnColor2 = (ImageButton) vNote.findViewById(R.id.btn_color2_top);
        btnColor2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNote.setHlColorType("hltype2");
            }
        });

        ImageButton btnColor3 = (ImageButton) vNote.findViewById(R.id.btn_color3_top);
        btnColor3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNote.setHlColorType("hltype3");
            }
        });

        ImageButton btnColor4 = (ImageButton) vNote.findViewById(R.id.btn_color4_top);
        btnColor4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNote.setHlColorType("hltype4");
            }
        });

        ImageButton btnColor5 = (ImageButton) vNote.findViewById(R.id.btn_color5_top);
        btnColor5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNote.setHlColorType("hltype5");
            }
        });

        ImageButton btnColor6 = (ImageButton) vNote.findViewById(R.id.btn_color6_top);
        btnColor6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNote.setHlColorType("hltype6");
            }
        });

        // Labels come from openNotePopUp (save, cancel) or updateNote (update, delete).
        btnNoteLeft = (Button) vNote.findViewById(R.id.left_note_btn);
        btnNoteLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
        // Hides the keyboard; in update mode it removes the note through the bridge, otherwise it
        // only closes the editor.
        btnNoteRight = (Button) vNote.findViewById(R.id.right_note_btn);
        btnNoteRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textnote.getWindowToken(), 0);
                if (popupNote.type == PopupType.UPDATE && popupNote.hlId != null) {
                    jsi.removeNote(popupNote.hlId);
                }
                popupNote.dismiss();
                popupNoteDlg.dismiss();
            }
        });
    }

    /**
     * Saves the editor text. Blank text only shows a message. A new note goes to saveCurrentNote.
     * For an existing id, updatingNote true rewrites the note's text and colour; false means the
     * id is a highlight, which is converted into a note in the metadata and then removed from the
     * page.
     */
    public void saveNote() {
        String contentNote = textnote.getText().toString();
        // Text made only of spaces or line breaks counts as blank.
        if (contentNote.trim().length() < 1) {
            Toast.makeText(this, "Bạn chưa nhập nội dung Note.", Toast.LENGTH_SHORT).show();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textnote.getWindowToken(), 0);
            popupNote.dismiss();
            popupNoteDlg.dismiss();

            if (popupNote.type == PopupType.CREATENEW) {
                saveCurrentNote();
            } else if (popupNote.type == PopupType.UPDATE && popupNote.hlId != null) {
                // Distinguishes editing a note from turning a highlight into a note; updateNote
                // and updateHighlightByNotePopUp set this flag.
                if (popupNote.updatingNote) {
                    jsi.updateNote(popupNote.hlId, contentNote, popupNote.getHlColorType());
                    Toast.makeText(this, "Cập nhật Note thành công.", Toast.LENGTH_SHORT).show();
                } else {
                    // The highlight mark is removed from the page only after the metadata
                    // conversion succeeds.
                    if (BookMetadataManager.getInstance(this).convertHighLightToNote(popupNote.hlId,
                            contentNote, popupNote.getHlColorType()) != null) {
                        jsi.removeHighlight(popupNote.hlId);
                    } else {
                        Toast.makeText(this, "Có lỗi khi cập nhật Highlight.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Applies a colour from the note editor without note text. A new selection becomes a plain
     * highlight; an existing note is converted into a highlight and its note mark removed; an
     * existing highlight is recoloured.
     */
    public void applyNoteWithColor(String colorType) {
        // The text "null" is rejected as well as a null value.
        if (colorType != null && !colorType.equals("null")) {
            if (popupNote.type == PopupType.CREATENEW) {
                logStep("BEFORE CALLING DOING HIGHLIGHT");
                doHightlight(colorType);
            } else if (popupNote.type == PopupType.UPDATE && popupNote.hlId != null) {

                if (popupNote.updatingNote) {
                    if (BookMetadataManager.getInstance(this).convertNoteToHighLight(popupNote.hlId,
                            popupNote.getHlColorType()) != null) {
                        jsi.removeNote(popupNote.hlId);
                    } else {
                        Toast.makeText(this, "Có lỗi khi cập nhật Note.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    jsi.updateHighlight(popupNote.hlId, colorType);
                    Toast.makeText(this, "Cập nhật Highlight thành công.", Toast.LENGTH_SHORT).show();
                }
            }
            popupNote.dismiss();
            popupNoteDlg.dismiss();
        } else {
            Toast.makeText(this, "Bạn chưa chọn màu cho Highlight.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes any open instance, then shows the dialog with the given text and the cursor placed at
     * its end.
     */
    private void displayNotePopup(String text) {
        if (popupNote.isShowing()) {
            popupNote.dismiss();
        }
        if (popupNoteDlg.isShowing()) {
            popupNoteDlg.dismiss();
        }
        popupNote.update();
        // The dialog holding the same note view is what appears on screen.
        popupNoteDlg.show();
        textnote.setText(text);
        textnote.setSelection(textnote.getText().length());
        popupNote.setHlColorType(popupNote.getHlColorType());
    }

    /**
     * Handles message 4: opens the editor for the note with this id, with update and delete labels
     * and its stored colour. An unknown id does nothing.
     */
    private void updateNote(String noteId) {
        List<Note> list = BookMetadataManager.getInstance(this).getNoteList();
        for (Note note : list) {
            if (note.getSt().getId().equals(noteId)) {
                btnNoteLeft.setText(R.string.note_update);
                btnNoteRight.setText(R.string.note_delete);
                popupNote.hlId = note.getSt().getId();
                popupNote.setHlColorType(note.getHlType());
                popupNote.type = PopupType.UPDATE;
                popupNote.updatingNote = true;
                displayNotePopup(note.getContent());
                break;
            }
        }
    }

    /**
     * Resets the editor for a new note: save and cancel labels, no id and no colour.
     */
    public void openNotePopUp() {
        btnNoteLeft.setText(R.string.note_save);
        btnNoteRight.setText(R.string.note_cancel);
        popupNote.hlId = null;
        popupNote.setHlColorType(null);
        popupNote.type = PopupType.CREATENEW;
        popupNote.updatingNote = false;
        displayNotePopup("");
    }

    /**
     * Creates a note through doNote(id, "highlight", colour, note text, selected text, page), then
     * appends a call setting the highlight type from the metadata manager's note colour mapping.
     */
    public void saveCurrentNote() {
        if (textnote.getText().toString().trim().length() < 1) {
            Toast.makeText(this, getResources().getString(R.string.text_please_enter_content), Toast.LENGTH_SHORT).show();
        } else {
            String note_id = Common.genUUID();
            String hltype = popupNote.getHlColorType();
            String highlight = "highlight";
            String contentNote = textnote.getText().toString();

            contentNote = escapeJsString(contentNote.replace("\n", "<br/>"));
            String textNote = escapeJsString(jsi.getStrContentOfSelectText());

            String js = "javascript:doNote(" + "\"" + note_id + "\"" + ","
                    + "\"" + highlight + "\"" + ","
                    + "\"" + hltype + "\"" + ","
                    + "\"" + contentNote + "\"" + ","
                    + "\"" + textNote + "\"" + ",\""
                    + (currentPage) + "\");";
            // Both calls go in one loadUrl, so the type is set right after the note exists.
            js += "updateHighlightType('" + note_id + "','" + BookMetadataManager.getNoteColorType(hltype) + "');";

            webview.loadUrl(js);

            noteAdapter.notifyDataSetChanged();

        }
    }

    private static String escapeJsString(String value) {
        // Null returns the text "null", which inside a quoted literal becomes the string "null",
        // not a JavaScript null.
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\u0025"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                // These two characters end a line inside string literals in older JavaScript
                // engines, so they are escaped as well.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Wires the settings popup: brightness slider, smaller and larger text, and reset.
     */
    public void layoutSetting() {
        sbBrightness = (SeekBar) vSetting.findViewById(R.id.sbBrightness);
        sbBrightness.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only values from 11 to 89 are applied, as a fraction of full brightness: 45 sets
                // 0.45 and is stored in the book state.
                if (progress > 10 && progress < 90) {
                    LayoutParams layout = getWindow().getAttributes();
                    layout.screenBrightness = ((float) progress) / 100;
                    getWindow().setAttributes(layout);
                    bookState.setBrightNessValue(progress);
                }
            }
        });

        // A stored brightness of 10 or less leaves the slider at its layout value.
        if (bookState != null && bookState.getBrightNessValue() > 10) {
            sbBrightness.setProgress(bookState.getBrightNessValue());
        }

        btnSmallText = (Button) vSetting.findViewById(R.id.btnSmallText);
        btnLargeText = (Button) vSetting.findViewById(R.id.btnLargeText);

        // Size -1 means default; the size steps down while above 0, so 0 is the smallest. Each
        // change clears search marks, restarts the whole-book render and reloads the current
        // chapter's HTML.
        btnSmallText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupSetting.dismiss();
                int selectedFontSize = bookState.getSelectedFontSize();
                if (selectedFontSize == -1) {
                    selectedFontSize = BookState.DEFAULT_FONT_SIZE;
                }
                if (selectedFontSize > 0) {
                    selectedFontSize--;
                    bookState.setSelectedFontSize(selectedFontSize);

                    // Search marks are tied to the old layout, so they are cleared before pages
                    // are re-laid out.
                    cleanSearchResult();
                    renderChaptersContent();
                    refreshCurrentChapter();

                    logStep("BOOK PAGE CURRENT FONT-SIZE: " + selectedFontSize);
                }
            }
        });
        // Reset clears brightness, font and theme, then restarts the reader; the chosen text size
        // is kept.
        btnReset = (Button) vSetting.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookState != null) {
                    popupSetting.dismiss();
                    bookState.setBrightNessValue(0);
                    bookState.setPositionFontCheck(-1);
                    bookState.setPositionThemeCheck(-1);
                    restartReader();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
        // Same as the smaller-text button, stepping up while the size is below 5, so sizes range
        // from 0 to 5.
        btnLargeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupSetting.dismiss();
                int selectedFontSize = bookState.getSelectedFontSize();
                if (selectedFontSize == -1) {
                    selectedFontSize = BookState.DEFAULT_FONT_SIZE;
                }
                if (selectedFontSize < 5) {
                    selectedFontSize++;
                    bookState.setSelectedFontSize(selectedFontSize);
                    cleanSearchResult();
                    renderChaptersContent();
                    refreshCurrentChapter();

                    logStep("BOOK PAGE CURRENT FONT-SIZE: " + selectedFontSize);
                }
            }
        });
    }


    /**
     * Saves first, then finishes and restarts with the same intent, so the same book id comes back
     * through the extras.
     */
    private void restartReader() {
        cacheBookStatus();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Reloads the stored HTML without regenerating it; clearing loadDone makes onPageFinished
     * re-apply text size, theme and CSS.
     */
    private void refreshCurrentChapter() {
        loadDone = false;
        showLoading();
        resetCurlWhenGotoNewChapter();
        webview.setLaunchApp(false);
        webview.setVisibility(View.GONE);
        webview.loadDataWithBaseURL(null, currentChapterContent, "text/html", "UTF-8", null);
    }

    /**
     * Fills the book info popup. Borrowed, rented and gifted books get a status panel and icon;
     * any other book shows the purchase date instead.
     */
    private void layoutInfo() {
        tvBookName = (TextView) vBookInfo.findViewById(R.id.bookNameInfo);
        tvRights = (TextView) vBookInfo.findViewById(R.id.rightsInfo);
        tvSubject = (TextView) vBookInfo.findViewById(R.id.subjectInfo);
        tvCreator = (TextView) vBookInfo.findViewById(R.id.creatorInfo);
        tvPublisher = (TextView) vBookInfo.findViewById(R.id.publisherInfo);
        imgCover = (ImageView) vBookInfo.findViewById(R.id.imgCover);

        ImageView imgStatus = (ImageView) vBookInfo.findViewById(R.id.imgStatus);

        if (epub == null) {
            Toast.makeText(this, R.string.reader_error_message_cannot_read_content, Toast.LENGTH_LONG).show();
        } else {
            View statusView = null;
            // All dates are shown as day/month/year from the book's availability start time.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            if (epub != null) {
                TextView txtBuyDate = (TextView) vBookInfo.findViewById(R.id.txtBuyDate);
                ((View) txtBuyDate.getParent()).setVisibility(View.GONE);
                // Borrowed books show the start date and the lending user.
                if (epub.getBookState() == BookDetail.BookState.BOOK_BORROW) {
                    statusView = inflater.inflate(R.layout.layout_bookstatus_borrow, null);
                    TextView tvBorrowDate = (TextView) statusView.findViewById(R.id.borrowStartDate);
                    TextView tvBorrowFrom = (TextView) statusView.findViewById(R.id.borrowFrom);
                    tvBorrowDate.setText(formatter.format(new Date(epub.getAvailFrom())));
                    tvBorrowFrom.setText(epub.getFromUser());

                    imgStatus.setImageResource(R.drawable.icon_borrow_rounded);
                } else if (epub.getBookState() == BookDetail.BookState.BOOK_RENT) {
                    // Rented books show the start date, the rental length and the days left.
                    statusView = inflater.inflate(R.layout.layout_bookstatus_rent, null);
                    TextView tvRentDate = (TextView) statusView.findViewById(R.id.rentStartDate);
                    TextView tvRentTotalDays = (TextView) statusView.findViewById(R.id.rentDays);
                    TextView tvRentRemainingDays = (TextView) statusView.findViewById(R.id.rentRemainingDays);

                    long totalTime = epub.getAvailTo() - epub.getAvailFrom();
                    long remainingTime = epub.getAvailTo() - System.currentTimeMillis();

                    tvRentDate.setText(formatter.format(new Date(epub.getAvailFrom())));
                    // Whole days by integer division: a span of 29.9 days shows 29.
                    tvRentTotalDays.setText(Integer.toString((int) (totalTime / (24 * 60 * 60 * 1000))));
                    // Days left round up: 2.3 days left shows 3; a past end date gives 0 or a
                    // negative number.
                    tvRentRemainingDays.setText(Integer.toString((int) Math.ceil(remainingTime / (double) (24 * 60 * 60 * 1000))));

                    imgStatus.setImageResource(R.drawable.icon_rent_rounded);
                } else if (epub.getBookState() == BookDetail.BookState.BOOK_GIVEN) {
                    statusView = inflater.inflate(R.layout.layout_bookstatus_gift, null);
                    TextView tvGiveDate = (TextView) statusView.findViewById(R.id.giveDate);
                    TextView tvGiftFrom = (TextView) statusView.findViewById(R.id.giftFrom);

                    tvGiveDate.setText(formatter.format(new Date(epub.getAvailFrom())));
                    tvGiftFrom.setText(epub.getFromUser());
                    // An empty sender name is replaced by a fixed label.
                    if (epub.getFromUser().equals("")) {
                        tvGiftFrom.setText("KOMO");
                    }
                    imgStatus.setImageResource(R.drawable.icon_gift_rounded);
                } else {
                    ((View) txtBuyDate.getParent()).setVisibility(View.VISIBLE);
                    txtBuyDate.setText(formatter.format(new Date(epub.getAvailFrom())));
                }

                // A status panel is attached only for the three special states.
                if (statusView != null) {
                    FrameLayout bookStatusView = (FrameLayout) vBookInfo.findViewById(R.id.layoutBookStatus);
                    bookStatusView.setVisibility(View.VISIBLE);
                    bookStatusView.addView(statusView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imgStatus.setVisibility(View.VISIBLE);
                }

                imgCover.setImageResource(R.drawable.ic_launcher);
                imgLoader = new DownloadImageTask(imgCover, this,
                        getResources().getDrawable(R.drawable.store_cover_default),
                        false);

                imgLoader.execute(epub.getFixedUrl());
            }
        }

    }

    /**
     * Clearing the selection when the share popup closes also ends the highlighted range.
     */
    private void layoutShare() {

        popupShare.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShare.setFocusable(false);
                webview.clearSelection(true);
            }
        });

        ImageButton btnShareFb = (ImageButton) vShare.findViewById(R.id.btnShareFb);
        ImageButton btnShareTwitter = (ImageButton) vShare.findViewById(R.id.btnShareTwitter);
        ImageButton btnShareGPlus = (ImageButton) vShare.findViewById(R.id.btnShareGPlus);

        // Each button gets its own listener instance, which dispatches on the view id.
        btnShareFb.setOnClickListener(getShareMenuClickListener());
        btnShareTwitter.setOnClickListener(getShareMenuClickListener());
        btnShareGPlus.setOnClickListener(getShareMenuClickListener());
    }

    /**
     * The keyboard search action runs searchEpub; returning false lets the default action handling
     * continue. The clear icon is shown only while the field holds text.
     */
    public void layoutSearch() {
        txtSearch = (TextView) vSearch.findViewById(R.id.txtSearch);
        txtSearch.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchEpub();
                }
                return false;
            }
        });
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!TextUtils.isEmpty(txtSearch.getText().toString())) {
                    imgClearSearchEpub.setVisibility(View.VISIBLE);
                } else {
                    imgClearSearchEpub.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imgClearSearchEpub = (ImageView) vSearch.findViewById(R.id.imgClearSearchEpub);
        searchList = (ListView) vSearch.findViewById(R.id.searchList);
    }

    /**
     * Shows the context menu layout only while a chapter load has not finished.
     */
    public void displayMenuContext() {
        if (!loadDone) {
            lContext.setVisibility(View.VISIBLE);
            lContext.bringToFront();
        }
    }

    /**
     * Starts the given share activity with the book id and the shared text as extras.
     */
    private void shareSocialNetwork(Class<?> cls, String text) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("epubId", epubId);
        intent.putExtra("sharedtext", text);

        startActivity(intent);
    }

    /**
     * Reopens the share menu at the WebView's last touch position.
     */
    public void showSharingMenu() {
        if (popupShare.isShowing()) {
            popupShare.dismiss();
        }
        popupShare.showAtLocation(webview, Gravity.START | Gravity.TOP, webview.getPositionX(), webview.getPositionY());
    }

    /**
     * Facebook shares with empty text, Twitter with the selected text, and Google+ builds a share
     * intent with the selected text and the book's share URL; its result arrives in
     * onActivityResult. If building or starting that intent throws, a message is shown.
     */
    private View.OnClickListener getShareMenuClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupShare.dismiss();
                switch (v.getId()) {
                    case R.id.btnShareFb:
                        shareSocialNetwork(ShareFacebookActivity.class, "");
                        break;
                    case R.id.btnShareTwitter:
                        shareSocialNetwork(ShareTwitterAcitvity.class, jsi.getStrContentOfSelectText());
                        break;
                    case R.id.btnShareGPlus:
                        try {
                            Intent shareIntent = new PlusShare.Builder(getApplicationContext()).setType("text/plain")
                                    .setText(jsi.getStrContentOfSelectText()).setContentUrl(Uri.parse(epub.getShareUrl()))
                                    .getIntent();

                            startActivityForResult(shareIntent, 0);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.share_error_google_plus_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Called when text was copied: shows the context menu, then empties the clipboard text.
     */
    @Override
    public void showClipboard() {
        displayMenuContext();
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText("");
    }

    /**
     * Notes come first, then highlights, and deleted entries of both kinds are skipped.
     */
    public void joinNoteHighlightList() {
        listNoteHighlight.clear();
        for (Note note : BookMetadataManager.getInstance(this).getNoteList()) {
            if (!note.getSt().isDeleted()) {
                listNoteHighlight.add(note);
            }
        }

        for (Highlight hl : BookMetadataManager.getInstance(this).getHighlightList()) {
            if (!hl.isDeleted()) {
                listNoteHighlight.add(hl);
            }
        }
    }

    /**
     * Id of a note or highlight chosen from the list, set before its chapter opens. While it is
     * set, checkAfterLoadChapter skips the seek correction; other code reads it through the getter
     * and clears it with resetNoteHighLightID.
     */
    String gotoNoteHighLightID = null;

    public String getNoteHighLightID() {
        return gotoNoteHighLightID;
    }

    /**
     * Word position in the chapter of a chosen bookmark; it starts at 0 and is -1 after a reset.
     */
    private int needToGoToBookMarkWithPosition = 0;

    public int getNeedToGoToPageWithBookMarkPage() {
        return needToGoToBookMarkWithPosition;
    }

    public void resetNeedToGoToPageWithBookMarkPage() {
        needToGoToBookMarkWithPosition = -1;
    }

    public void resetNoteHighLightID() {
        gotoNoteHighLightID = null;
        logStep("==> RESET NOTEHIGHLIGHT ID THANH CONG.");
    }

    /**
     * Asks the page to draw the saved highlights and notes, rebuilds the combined list and sets a
     * new adapter each time. Choosing an item opens the first TOC entry whose spine reference
     * equals the item's; with no such entry a message is shown.
     */
    public void loadHighlightAndNote() {
        if (jsi != null) {
            jsi.loadHighlight(webview);
            jsi.loadNote(webview);
            joinNoteHighlightList();
            noteAdapter = new NoteHighlightAdapter(this, listNoteHighlight);
            lvNote.setAdapter(noteAdapter);
            lvNote.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    INoteHighlight nh = (INoteHighlight) lvNote.getItemAtPosition(position);
                    String spineIdRef = nh.getspineIdRef();
                    gotoNoteHighLightID = nh.getId();

                    BookToc noteToc = null;
                    for (BookToc toc : bookCaching.getBookTocs()) {
                        if (toc.getSpineIdRef().equals(spineIdRef)) {
                            noteToc = toc;
                            break;
                        }
                    }

                    if (noteToc != null) {
                        logStep("=====> GOTO NOTEHIGHLIGHT BY TOC: " + noteToc.getName());
                        gotoChapterByToc(noteToc);

                        headerLayout.setVisibility(View.GONE);
                        footerLayout.setVisibility(View.GONE);
                        layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(v.getContext(), "Nội dung ghi chú không tồn tại.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

    /**
     * Opens a browser on the encyclopedia page named by the search text; empty text shows a
     * message.
     */
    public void searchWikipedia(View v) {
        String search = txtSearch.getText().toString();
        if (!search.equalsIgnoreCase("")) {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.wikipedia.org/wiki/" + search));
            startActivity(browse);
        } else {
            Toast.makeText(this, getResources().getString(R.string.text_please_enter_search_content), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a browser on web search results for the search text; empty text shows a message.
     */
    public void searchWeb(View v) {
        String search = txtSearch.getText().toString();
        if (!search.equalsIgnoreCase("")) {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://search.yahoo.com/search?p=" + search));
            startActivity(browse);
        } else {
            Toast.makeText(this, getResources().getString(R.string.text_please_enter_search_content), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes search marks from the page and empties the result list.
     */
    private void cleanSearchResult() {
        executeJs("CleanSearchResult();");
        if (searchAdapter != null && searchAdapter.getArrSearchResult() != null) {
            searchAdapter.getArrSearchResult().clear();
            searchAdapter.notifyDataSetChanged();
            searchList.setVisibility(View.GONE);
        }
    }

    /**
     * Runs a search from the popup. Text made of digits is a book page number: "120" jumps to page
     * 120 through gotoViewPage. Other text starts a new SearchingTask after cancelling the
     * previous one. Empty text only shows a message.
     */
    public void searchEpub() {
        try {
            cleanSearchResult();
            String query = txtSearch.getText().toString().trim();
            if (!query.equalsIgnoreCase("")) {
                showLoading();
                // The pattern also accepts decimal forms such as "1.5"; Integer.parseInt then
                // throws and the catch below handles it.
                if (query.matches("[+-]?\\d*(\\.\\d+)?")) {
                    int pageNum = Integer.parseInt(query);
                    gotoViewPage(pageNum);
                } else {
                    if (st != null) {
                        st.cancel(true);
                    }
                    st = new SearchingTask(query);
                    st.execute();
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
            } else {
                Toast.makeText(this, getResources().getString(R.string.text_please_enter_search_content), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles message 1: shows the result list. Results carry 1-based page numbers, so choosing
     * page "5" jumps to page index 4.
     */
    public void updateListSearchResult() {
        searchAdapter = new SearchResultAdapter(this, searchResultList);
        searchList.setAdapter(searchAdapter);
        searchList.setCacheColorHint(0);
        searchList.requestFocus(0);
        if (!searchAdapter.isEmpty()) {
            searchList.setVisibility(View.VISIBLE);
        }
        searchList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                SearchResult sr = (SearchResult) searchList.getItemAtPosition(position);
                webview.jumpToPage(Integer.parseInt(sr.page) - 1);
            }
        });
    }

    /**
     * Clears the field, hides the keyboard, removes marks and closes the popup.
     */
    public void clearSearchEpub(View v) {
        txtSearch.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
        cleanSearchResult();
        popupSearch.dismiss();
    }

    /**
     * Called with new results; a true finish flag lets SearchingTask stop waiting even when no
     * result was found.
     */
    public void setSearchResult(ArrayList<SearchResult> arrResult, boolean isFinish) {
        searchResultList = arrResult;
        isFinishSearch = isFinish;
    }

    public ArrayList<SearchResult> getSearchResult() {
        return searchResultList;
    }

    /**
     * Prefers the parsed TOC entries once parsing finished, else the cached ones; returns the
     * first entry whose chapter index equals the WebView's chapter, or "".
     */
    private String getCurrentTocName() {
        String tocName = "";

        List<BookToc> lstTocs = bookCaching.getBookTocs();
        if (genChapter != null) {
            lstTocs = genChapter.getArrTocs();
        }

        for (BookToc toc : lstTocs) {
            if (toc.getChapterIndex() == webview.getCurrentChapterIndex()) {
                tocName = toc.getName();
                break;
            }
        }

        return tocName;
    }

    /**
     * Moves the position forward by the given number of pages inside the current chapter and
     * refreshes the bottom bar.
     */
    public void UpdateMorePageFromNoteHighLight(int page) {
        setCurrentPageStatus(bookState.getCurrentPageInchapter() + page, bookState.getCurrentChapterIndex(), getCurrentChapter());
        updateBottomViewInfo();
    }

    /**
     * Computes reading progress from the estimated word position and the book word total, clamps
     * it to 0..1, forces 0 in front chapters, and stores it asynchronously in the reading cache.
     */
    private float getCurrentPercent() {
        readingPercent = 0;
        BookChapter currentChapter = getCurrentChapter();

        int chapterPositionWithBook = currentChapter.getStartPosition() + getCurrentEstimatePositionInChapter();
        if (bookMeta.getTotalWords() > 0) {
            // Example: chapter start 5000 plus position 250 over 20000 words gives about 0.2625.
            // The 0.0001 keeps position 0 slightly above zero; with a word total of 0 the result
            // stays 0.
            readingPercent = (0.0001f + chapterPositionWithBook) / bookMeta.getTotalWords();
        }

        if (readingPercent < 0.0f) {
            readingPercent = 0.0f;
        } else if (readingPercent > 1.0f) {
            readingPercent = 1.0f;
        }

        if (bookState.getCurrentChapterIndex() < MAX_TOP_CHAPTER_PAGE) {
            readingPercent = 0.0f;
        }

        logStep("GET CURRENT PAGE %%%: " + readingPercent);
        // The save is posted to the calling thread's looper, so it runs after the current UI work.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                cacheReading.saveNewReadingPercent(epubId, readingPercent);
            }
        });

        return readingPercent;
    }

    /**
     * Word position of the middle of the current page: (page + 0.5) × words / pages. Page 3 of a
     * 10-page, 4000-word chapter gives 3.5 × 400 = 1400. A chapter with no page count yields 0.
     */
    private int getCurrentEstimatePositionInChapter() {
        if (getCurrentChapter().getPageCount() < 1) {
            return 0;
        }
        return Math.round((0.5f + webview.getCurrentPage() * 1f) * getCurrentChapter().getTotalWords() / getCurrentChapter().getPageCount());
    }

    /**
     * Seek-bar fraction at the moment of release, e.g. 150 of a maximum of 300 gives 0.5; it stays
     * set until checkAfterLoadChapter uses it.
     */
    private double lastTouchPagerSeekPercent = 0;

    /**
     * Recomputes the estimated page and total, the percentage text and the seek bar on the UI
     * thread. Nothing is updated while a seek made from a front chapter is still waiting to be
     * applied.
     */
    public void updateBottomViewInfo() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!(lastTouchPagerSeekPercent > 0d && lastChapterIndex < MAX_TOP_CHAPTER_PAGE)) {
                    totalPage = getEstimateTotalPage();
                    currentPage = getEstimateCurrentPage(bookState.getCurrentPageInchapter());
                    updateBookmarkButton();
                    logStep("UPDATE BOTTOM: CURRENT PAGE: " + currentPage);
                    logStep("UPDATE BOTTOM: TOTAL BOOK PAGE: " + totalPage);

                    // One decimal place: 0.4567 is shown as "45.7".
                    DecimalFormat df = new DecimalFormat("#0.0");
                    float percentage = getCurrentPercent();
                    int nextPage = currentPage + 1;
                    if (bookState.getCurrentChapterIndex() < MAX_TOP_CHAPTER_PAGE) {
                    }

                    // Stops before touching the texts while the chapter has no page count; the
                    // check also asks the page to lay the chapter out.
                    if (checkUnloadedJsData()) return;
                    txtCurrentPage.setText(String.format(getString(R.string.reader_bottom_paging), df.format(percentage * 100)));
                    txtCurrentChapterText.setText(getCurrentTocName().trim());
                    // The seek bar runs from 0 to totalPage - 1, matching 0-based page numbers.
                    pageSeek.setMax(totalPage - 1);
                    pageSeek.setProgress(currentPage);

                    logStep("UPDATE BOTTOM: TOTAL CHAPTER PAGE: " + getCurrentChapter().getPageCount());
                }
            }
        });

    }


    /**
     * Estimates the book-wide page: the chapter's start word position scaled by this chapter's
     * pages per word, plus the page in the chapter. Start 6000, end 8000 and 10 pages give 6000 ×
     * 10 / 2000 = 30, so page 4 becomes 34.
     */
    public int getEstimateCurrentPage(int currentPageInChapter) {
        int page = 0;
        BookChapter chapter = getCurrentChapter();
        int chapterWords = chapter.getEndPosition() - chapter.getStartPosition();
        if (chapterWords > 0) {
            page = (chapter.getStartPosition() * chapter.getPageCount() / (chapterWords));
        }

        // A page past the chapter's end returns the chapter page count itself, without the start
        // offset: page 12 of 10 gives 10.
        if (currentPageInChapter > chapter.getPageCount()) {
            page = chapter.getPageCount();
        } else {
            page += currentPageInChapter;
        }

        return page;
    }

    /**
     * Scales this chapter's pages per word to the whole book: 20000 words, 10 pages over 2000
     * words gives 100. A chapter with no word span gives 0.
     */
    public int getEstimateTotalPage() {
        int estimateTotalPage = 0;
        BookChapter chapter = getCurrentChapter();
        int chapterWords = chapter.getEndPosition() - chapter.getStartPosition();
        if (chapterWords > 0) {
            estimateTotalPage = (bookMeta.getTotalWords() * chapter.getPageCount() / (chapterWords));
        }

        logStep("CURRENT CHAPTER getCurrentChapterIndex: " + bookState.getCurrentChapterIndex());
        logStep("CURRENT CHAPTER getCurrentPageInchapter: " + bookState.getCurrentPageInchapter());
        logStep("CURRENT CHAPTER getPageCount: " + getCurrentChapter().getPageCount());
        logStep("CURRENT CHAPTER estimateTotalPage: " + estimateTotalPage);

        return estimateTotalPage;
    }

    /**
     * Word position in the book for a page in this chapter: start + page × words / pages. Start
     * 6000, 2000 words, 10 pages and page 4 give 6800.
     */
    public int getPositionInTotalByCurrentPageInChapter(int currentPageInChapter) {
        int position = 0;
        BookChapter chapter = getCurrentChapter();
        if (chapter.getPageCount() > 0) {
            int chapterWords = chapter.getEndPosition() - chapter.getStartPosition();
            position = (chapter.getStartPosition() + (int) Math.ceil(currentPageInChapter * chapterWords / chapter.getPageCount()));
        }

        return position;
    }

    /**
     * Reverse of the method above: position 6800 gives 10 × 800 / 2000 = 4. Positions at or before
     * the chapter start give page 0.
     */
    public int getPageInChapterByPosistion(int posistionByTotal) {
        int page = 0;
        BookChapter chapter = getCurrentChapter();
        if (chapter.getPageCount() > 0) {
            int chapterWords = chapter.getEndPosition() - chapter.getStartPosition();
            if (posistionByTotal > chapter.getStartPosition() && chapterWords > 0) {
                int chapterPosition = posistionByTotal - chapter.getStartPosition();
                page = (int) Math.ceil(chapter.getPageCount() * chapterPosition / chapterWords);
            }
        }

        return page;
    }

    /**
     * Hides both bars, the panel and the WebView before a chapter change.
     */
    @Override
    public void hideControl() {
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
        webview.setVisibility(View.GONE);
    }

    public int getTotalWords() {
        return bookMeta.getTotalWords();
    }

    /**
     * An index past the end returns a new empty BookChapter instead of throwing.
     */
    public BookChapter getCurrentChapter() {
        return bookState.getCurrentChapterIndex() >= bookCaching.getBookChapters().size() ? new BookChapter() : bookCaching.getBookChapters().get(bookState.getCurrentChapterIndex());
    }

    /**
     * Dragging stores the chosen book page; releasing saves the position as a fraction and jumps
     * there.
     */
    public void handlerPageSeek() {
        pageSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    currentPage = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored as a fraction so checkAfterLoadChapter can recompute the target once the
                // new chapter's page count is known.
                lastTouchPagerSeekPercent = (1.0d * currentPage) / seekBar.getMax();
                logStep("SEEKBAR DETECT currentPage: " + currentPage);
                logStep("SEEKBAR DETECT seekBar.getMax(): " + seekBar.getMax());
                logStep("SEEKBAR DETECT CHANGED: " + lastTouchPagerSeekPercent);
                gotoViewPage(currentPage);
            }
        });
    }

    /**
     * Shows the selected icon when any bookmark in the current chapter falls on the WebView's
     * page. Any exception leaves the plain icon.
     */
    public void updateBookmarkButton() {
        try {
            btnBookMarkCurrentPage.setImageResource(R.drawable.reader_bookmark);
            for (Bookmark bookmark : bookCaching.getBookmarks()) {
                // Bookmarks point at TOC entries; only entries in the current chapter are
                // compared.
                BookToc toc = bookCaching.getBookTocs().get(bookmark.getTocIndex());
                if (toc.getChapterIndex() == bookState.getCurrentChapterIndex()) {
                    int page = 0;
                    if (getCurrentChapter().getTotalWords() > 0) {
                        // Integer arithmetic before rounding: position 1400, 10 pages and 4000
                        // words give 14000 / 4000 = 3.
                        page = Math.round(bookmark.getPositionInChapter() * getCurrentChapter().getPageCount() / getCurrentChapter().getTotalWords());
                        logStep("GET BOOKMARK PAGE: " + page);
                    }

                    logStep("BOOKMARK %: " + bookmark.getPercentage());
                    logStep("BOOKMARK Page: " + page);
                    logStep("Flip Pagexxx GET CURRENT PAGE POSITION: " + page + " WEBPAGE " + webview.getCurrentPage());
                    if (page == webview.getCurrentPage()) {
                        btnBookMarkCurrentPage.setImageResource(R.drawable.reader_bookmark_selected);
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void goToPageByJS(int page) {
    }

    /**
     * Opens the TOC entry's chapter at its stored page. Entries with chapter index -1 are ignored,
     * and the parser's chapter list is used once parsing finished.
     */
    public void gotoChapterByToc(BookToc toc) {
        logStep("CHAPTER DETECTED toc.getChapterIndex(): " + toc.getChapterIndex());
        if (toc.getChapterIndex() != -1) {
            int currentChapterIndex = toc.getChapterIndex();
            BookChapter chapter;
            if (genBookChapter != null) {
                chapter = genBookChapter.getChapters().get(currentChapterIndex);
            } else {
                chapter = bookCaching.getBookChapters().get(currentChapterIndex);
            }
            logStep("CHAPTER DETECTED 2: " + chapter.getPageCount());
            logStep("CHAPTER DETECTED currentChapterIndex: " + currentChapterIndex);
            logStep("CHAPTER DETECTED toc.getPageInChapter(): " + toc.getPageInChapter());
            setCurrentPageStatus(toc.getPageInChapter(), currentChapterIndex, chapter);
            loadWebviewWithChapter(chapter, false);
            Log.i("Render in foreground", "gotoChapterByToc(BookToc toc)");
        }
    }

    /**
     * Runs on the UI thread; negative pages become 0. The WebView reads its target page from the
     * status written just before goToPage.
     */
    public void gotoPageInCurrentChapter(final int pageToGo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logStep("GOING PAGE IN CHAPTER: " + pageToGo);
                setCurrentPageStatus(pageToGo < 0 ? 0 : pageToGo, bookState.getCurrentChapterIndex(), webview.getCurrentChapter());
                webview.goToPage();
            }
        });
    }

    /**
     * Jumps to a book-wide page number. The page maps to a word position, which picks the first
     * chapter whose word range contains it. The same chapter turns the page in place; another
     * chapter is loaded. Targets above the estimated total are ignored.
     */
    private void gotoViewPage(final int viewNumPageByTotal) {
        if (totalPage < viewNumPageByTotal) {
            return;
        }

        BookChapter currentChapter = getCurrentChapter();
        int chapterIndex = -1;
        BookChapter selectedChapter = null;
        int selectedPosition = 0;
        if (totalPage > 0) {
            // Example: 20000 words, page 50 of 100 gives word position 10000.
            selectedPosition = (bookMeta.getTotalWords() * viewNumPageByTotal / totalPage);
        }

        for (BookChapter chap : bookCaching.getBookChapters()) {
            chapterIndex++;
            if (chap.getStartPosition() <= selectedPosition && chap.getEndPosition() >= selectedPosition) {
                selectedChapter = chap;
                break;
            }
        }

        if (selectedChapter != null) {
            // Uses the current chapter's estimate: a chapter starting at word 9000 begins at page
            // 9000 × 100 / 20000 = 45, so page 50 becomes page 5 in that chapter.
            int pageInChapter = selectedChapter.getStartPosition() * getEstimateTotalPage() / bookMeta.getTotalWords();
            if (pageInChapter < viewNumPageByTotal) {
                pageInChapter = viewNumPageByTotal - pageInChapter;
            }
            logStep("GOTO POSITION: " + selectedPosition);
            logStep("GOTO CHAPTER INDEX: " + chapterIndex);
            logStep("GOTO PAGE IN CHAPTER: " + pageInChapter);
            // Compares chapter objects, not indices, so it relies on both coming from the same
            // cached list.
            if (selectedChapter == currentChapter) {
                logStep("XX14");
                gotoPageInCurrentChapter(pageInChapter);
            } else {
                setCurrentPageStatus(pageInChapter, chapterIndex, selectedChapter);
                loadWebviewWithChapter(selectedChapter, false);
                Log.i("Render in foreground", "gotoViewPage(int viewNumPage)");
            }

            currentPage = viewNumPageByTotal;
        }
    }

    /**
     * After a chapter loads, applies a pending seek that was started from a front chapter, unless
     * a note jump is pending. Always records the chapter index for the next check.
     */
    private void checkAfterLoadChapter(boolean continueError) {
        if (lastChapterIndex < MAX_TOP_CHAPTER_PAGE && lastTouchPagerSeekPercent > 0d && gotoNoteHighLightID == null) {
            logStep("CHUONG HIEN TAI: " + bookState.getCurrentChapterIndex());
            logStep("DETECT CHUYEN TU TRANG BAN DAU");
            int estimateTotal = getEstimateTotalPage();
            if (estimateTotal > 0) {
                // Fraction 0.5 with an estimate of 200 targets page 100; a chapter starting at
                // word 9000 of 20000 begins at page 90, so page 10 of this chapter opens.
                int pageSelected = (int) (lastTouchPagerSeekPercent * estimateTotal);
                int currentChapterPageStart = getCurrentChapter().getStartPosition() * estimateTotal / bookMeta.getTotalWords();

                logStep("pageSelected: " + pageSelected);
                logStep("estimateTotal: " + estimateTotal);
                logStep("currentChapterPageStart: " + currentChapterPageStart);
                logStep("XX16");
                gotoPageInCurrentChapter(pageSelected - currentChapterPageStart);
                lastTouchPagerSeekPercent = 0;
            } else if (continueError) {
                // With no estimate yet, retries once after 500 ms; the retry passes false, so it
                // does not schedule another.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkAfterLoadChapter(false);
                    }
                }, 500);
            }
        }

        lastChapterIndex = bookState.getCurrentChapterIndex();
    }

    /**
     * Time of the last allowed page turn, in milliseconds.
     */
    private long lastChangePage = 0;

    /**
     * Allows one page turn per 500 ms and records the time of each allowed turn.
     */
    private boolean canChangePageInterval() {
        if (System.currentTimeMillis() - lastChangePage > 500) {
            lastChangePage = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    /**
     * Turns forward: within the chapter behind a sliding screenshot, into the next chapter using
     * its preloaded HTML if present, and past the last page of the book into the rating dialog.
     */
    public void gotoNextPage() {
        // No turn while the panel is open, a load is showing, flip images are being made or the
        // chapter has no page count yet.
        if (layoutTOCNOTEBOOKMARK.getVisibility() != View.VISIBLE && !isLoadingShowing() && !mCurl_IsMakingFlipImgs && !checkUnloadedJsData()) {
            if (!canChangePageInterval()) {
                return;
            }

            mCurl_LastTuningDirection = 1;
            // The last page index is pageCount - 1, so at that page the next chapter opens
            // instead.
            if (webview.getCurrentPage() < getCurrentChapter().getPageCount() - 1) {
                logStep("XX15");
                showCaptureImageViewBringToFront();
                gotoPageInCurrentChapter(webview.getCurrentPage() + 1);
                hideCaptureImageView(PageDirection.MOVE_TO_LEFT);
            } else if (bookState.getCurrentChapterIndex() < bookCaching.getBookChapters().size() - 1) {

                logStep("Goto next chapter here .................");
                hideControl();
                resetCurlWhenGotoNewChapter();

                // The new chapter opens at page 0.
                int nextChapterIndex = bookState.getCurrentChapterIndex() + 1;
                BookChapter nextChapter = bookCaching.getBookChapters().get(nextChapterIndex);
                setCurrentPageStatus(0, nextChapterIndex, nextChapter);
                // Preloaded HTML skips generation; loadDone is cleared so onPageFinished still
                // runs its setup.
                if (nextChapterContent != null) {
                    loadDone = false;
                    showLoading();
                    webview.setLaunchApp(false);
                    logStep("Append html from exsits content ..............");
                    webview.loadDataWithBaseURL(null, nextChapterContent, "text/html", "UTF-8", null);
                    currentChapterContent = nextChapterContent;
                } else {
                    loadWebviewWithChapter(nextChapter, false);
                    Log.i("Render in foreground", "gotoNextPage()");
                }
            } else {
                // Rating here
                runOnUiThread(new Runnable() {
                    // The rating dialog is shown on the UI thread after the last page of the book.
                    @Override
                    public void run() {
                        showRatingPopup();
                    }
                });
            }
        }
    }


    /**
     * Turns back within the chapter, or into the previous chapter at its last page.
     */
    public void gotoPreviousPage() {
        if (layoutTOCNOTEBOOKMARK.getVisibility() != View.VISIBLE && !isLoadingShowing() && !mCurl_IsMakingFlipImgs) {
            mCurl_LastTuningDirection = -1;
            // Unlike gotoNextPage, the interval check runs only after the page-count check.
            if (checkUnloadedJsData()) return;
            if (!canChangePageInterval()) {
                return;
            }

            if (webview.getCurrentPage() > 0) {
                showCaptureImageViewBringToFront();
                int page = webview.getCurrentPage();
                // A page past the end is clamped first: page 15 of 12 becomes 11, and the turn
                // goes to page 10.
                if (page >= getCurrentChapter().getPageCount()) {
                    page = getCurrentChapter().getPageCount() - 1;
                }

                if (--page >= 0) {
                    logStep("XX17");
                    gotoPageInCurrentChapter(page);
                    hideCaptureImageView(PageDirection.MOVE_TO_RIGHT);
                    return;
                }
            }

            // At page 0 the previous chapter opens, if this is not the first one.
            if (bookState.getCurrentChapterIndex() > 0) {
                hideControl();
                // The flag lets updateViewPageStatus move to the real last page once the previous
                // chapter's page count is known.
                isLoadToPreviousChapter = true;
                mCurl_BackFromPreviousChapter = true;
                resetCurlWhenGotoNewChapter();

                int previousChapterIndex = bookState.getCurrentChapterIndex() - 1;
                BookChapter previousChapter = bookCaching.getBookChapters().get(previousChapterIndex);
                // Uses the cached page count, which may be stale or 0 (giving -1);
                // updateViewPageStatus corrects it once the page reports.
                setCurrentPageStatus(previousChapter.getPageCount() - 1, previousChapterIndex, previousChapter);
                if (previousChapterContent != null) {
                    loadDone = false;
                    showLoading();
                    webview.setLaunchApp(false);
                    logStep("Append html from exsits content ..............");
                    webview.loadDataWithBaseURL(null, previousChapterContent, "text/html", "UTF-8", null);
                    currentChapterContent = previousChapterContent;
                } else {
                    loadWebviewWithChapter(previousChapter, false);
                    Log.i("Render in foreground", "gotoPreviousPage()");
                }
            }
        }
    }

    /**
     * Regenerates the HTML of the parser's current chapter, so it needs a finished parse.
     */
    public void reloadCurrentPage() {
        BookChapter chapter = genBookChapter.getCurrentChapter();
        loadWebviewWithChapter(chapter, false);
        Log.i("Render in foreground", "reloadCurrentPage()");
    }

    /**
     * Marks the chosen font and theme in the settings popup. The chosen font button gets the tab
     * colour, and theme buttons, matched by their hex caption, get their gradient with a border
     * when selected.
     */
    private void updateSettingLayout() {
        if (bookState == null || vSetting == null) return;
        Button btnFont;
        Button btnTheme;
        View llFont = vSetting.findViewById(R.id.llFont);
        List<View> views = UIUtil.findViewWithTagRecursively((ViewGroup) llFont, "btnFont");
        String fontName = getFontFamily();
        // Every font button is reset to black first, so only the match stays coloured.
        for (int i = 0; i < views.size(); i++) {
            btnFont = (Button) views.get(i);
            btnFont.setTextColor(getApplication().getResources().getColor(R.color.black));
            if (btnFont.getText().toString().equals(fontName)) {
                btnFont.setTextColor(getApplication().getResources().getColor(R.color.color_tab_title));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // the button's transition name holds the font asset path
                String fName = btnFont.getTransitionName();
                if (fName != null && !fName.equals("")) {
                    Typeface tf = Typeface.createFromAsset(getAssets(), fName);
                    btnFont.setTypeface(tf, Typeface.NORMAL);
                }
            }
        }

        View llTheme = vSetting.findViewById(R.id.llBackground);
        // Same tag search for theme buttons inside the background row.
        views = UIUtil.findViewWithTagRecursively((ViewGroup) llTheme, "btnTheme");
        String bgColor = getBackgroundColor();
        for (int i = 0; i < views.size(); i++) {
            btnTheme = (Button) views.get(i);
            if (arrBackGroundColor[0].equals(btnTheme.getText().toString())) {
                btnTheme.setBackground(getResources().getDrawable(R.drawable.bg_gradient_white));
                if (bgColor.equals(btnTheme.getText().toString())) {
                    btnTheme.setBackground(getResources().getDrawable(R.drawable.bg_gradient_white_border));
                }
            } else if (arrBackGroundColor[1].equals(btnTheme.getText().toString())) {

                btnTheme.setBackground(getResources().getDrawable(R.drawable.bg_gradient_yellow));
                if (bgColor.equals(btnTheme.getText().toString())) {
                    btnTheme.setBackground(getResources().getDrawable(R.drawable.bg_gradient_yellow_border));
                }
            } else if (arrBackGroundColor[2].equals(btnTheme.getText().toString())) {

                btnTheme.setBackground(getResources().getDrawable(R.drawable.bg_gradient_black));
                if (bgColor.equals(btnTheme.getText().toString())) {
                    btnTheme.setBackground(getResources().getDrawable(R.drawable.bg_gradient_black_boder));
                }
            }
        }
    }

    /**
     * Matches the button caption to the font list, stores the index and reloads the current
     * chapter. It then resets saved page numbers, restarts the whole-book render and refreshes the
     * popup. Needs the finished parser.
     */
    public void setFont(View view) {
        popupSetting.dismiss();
        if (this.bookState != null) {
            Button btnFont = (Button) view;
            for (int i = 0; i < arrFontFamily.length; i++) {
                if (arrFontFamily[i].equals(btnFont.getText().toString())) {
                    cleanSearchResult();
                    bookState.setPositionFontCheck(i);
                    BookChapter chapter = genBookChapter.getCurrentChapter();
                    loadWebviewWithChapter(chapter, false);
                    Log.i("Render in foreground", "public View getView(final int position, View convertView");
                    // The cached layout no longer fits the new font, so saved pagination and note
                    // page numbers are reset.
                    resetBookStatus();
                    renderChaptersContent();
                    updateSettingLayout();
                }
            }
        }
    }

    /**
     * Matches the hex caption to the background list, stores the index, refreshes the popup and
     * applies the colours with flip images rebuilt.
     */
    public void setTheme(View view) {
        popupSetting.dismiss();
        if (this.bookState != null) {
            Button btnTheme = (Button) view;
            for (int i = 0; i < arrBackGroundColor.length; i++) {
                if (btnTheme.getText().toString().equals(arrBackGroundColor[i])) {
                    bookState.setPositionThemeCheck(i);
                    updateSettingLayout();
                    loadTheme(true);
                }
            }
        }
    }

    /**
     * Applies the text size and window brightness. From Ice Cream Sandwich on, the zoom is 100 +
     * (size - 1) × 25 percent: size 0 gives 75, size 1 gives 100, size 5 gives 200. Size -1 keeps
     * the WebView's default.
     */
    private void loadFontSize(MyWebView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (bookState.getSelectedFontSize() != -1) {
                view.getSettings().setTextZoom(100 + (bookState.getSelectedFontSize() - 1) * 25);
            }
        } else {
            if (bookState.getSelectedFontSize() != -1) {
                view.getSettings().setTextSize(FontSize.getTextSize(bookState.getSelectedFontSize()));
            }
        }

        // A stored brightness above 10 wins over the system value; the value is divided by 100, so
        // 60 sets 0.6.
        int brighetNess = bookState.getBrightNessValue() > 10 ? bookState.getBrightNessValue() : systemBrigness;
        LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = brighetNess / (float) 100;
        getWindow().setAttributes(layout);
    }

    /**
     * Sets the page background on body and the text colour on every element through jQuery, then
     * the native views. With no theme the colours are "", which jQuery's css() treats as removing
     * the inline style.
     */
    private void loadTheme(boolean needRefreshFlip) {
        // When requested, the same script also asks the bridge to rebuild the flip images.
        String js = "$('body').css('background-color','" + getBackgroundColor() + "');";
        if (needRefreshFlip) {
            mCurl_IsNeedToRefreshAllFlipImage = true;
            js += "window.api.createFlipImages();";
        }

        webview.loadUrl("javascript:(function(){" + js + "})()");
        // Text colour is applied with '*', so it overrides the colours of every element in the
        // chapter.
        js = "$('*').css('color','" + getTextColor() + "');";
        webview.loadUrl("javascript:(function(){" + js + "})()");
        setBackground();
    }


    /**
     * Copies the cached bookmarks into new objects for the list, dropping null entries. Choosing
     * one remembers its word position in the chapter and opens its TOC entry's chapter.
     */
    private void loadBookmarkFromCached(List<Bookmark> cacheBookmarks) {
        // Reload Bookmark
        ArrayList<Bookmark> bookMarkList = new ArrayList<Bookmark>();
        Bookmark bookmark;
        for (Bookmark cacheBookmark : cacheBookmarks) {
            if (cacheBookmark != null) {
                bookmark = new Bookmark(cacheBookmark.getTocIndex(), cacheBookmark.getPercentage(), cacheBookmark.getPositionInChapter());
                bookMarkList.add(bookmark);
            }
        }
        bookmarkAdapter = new BookMarkAdapter(this, bookMarkList, bookCaching.getBookTocsArr(), bookCaching.getBookChapters(), bookMeta);
        lvBookMark.setAdapter(bookmarkAdapter);
        lvBookMark.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                Bookmark bm = (Bookmark) lvBookMark.getItemAtPosition(position);
                if (bm != null) {
                    BookToc toc = bookCaching.getBookTocs().get(bm.getTocIndex());
                    if (toc.getChapterIndex() != -1) {
                        // Read during the chapter load to place the bookmarked position.
                        needToGoToBookMarkWithPosition = bm.getPositionInChapter();
                        gotoChapterByToc(toc);

                        headerLayout.setVisibility(View.GONE);
                        footerLayout.setVisibility(View.GONE);
                        layoutTOCNOTEBOOKMARK.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Forwards results to the Google+ helper, which receives the share dialog's result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        final GooglePlusKit googleKit = AppManager.getInstance().getGoogleKit();
        googleKit.handleActivityResult(requestCode, responseCode, data);
    }

    /**
     * Merges the parsed chapters and TOC entries into the cache, copies state, metadata and
     * bookmarks, then writes the JSON file, the separate bookmark and state stores and the reading
     * cache. It is synchronized because the main thread, setCurrentPageStatus's threads and other
     * worker threads all call it.
     */
    private synchronized void cacheBookStatus() {
        try {
            boolean portraitMode = AppManager.getInstance().isPortratiMode();
            // Nothing is saved before the parser exists.
            if (genBookChapter != null) {
                //save loaded chapters
                for (BookChapter chapter : genBookChapter.getChapters()) {
                    List<BookChapter> cachedChapers = bookCaching.getBookChapters();
                    if (portraitMode) {
                        cachedChapers = bookCaching.getBookChapters();
                    }

                    boolean existed = false;
                    for (BookChapter cachedChapter : cachedChapers) {
                        if (chapter.equalTo(cachedChapter)) {
                            // Only positive page counts overwrite the cached ones; start page
                            // numbers are always copied. Parsed chapters missing from the cache
                            // are appended.
                            if (chapter.getPageCount() > 0) {
                                cachedChapter.setPageCount(chapter.getPageCount());
                            }
                            cachedChapter.setStartPageNumber(chapter.getStartPageNumber());
                            existed = true;
                        }
                    }

                    if (!existed) {
                        cachedChapers.add(chapter);
                    }
                }

                //save loaded content to TOC
                if (genChapter != null) {
                    ArrayList<BookToc> tocList = genChapter.getArrTocs();
                    if (tocList != null) {
                        for (BookToc toc : tocList) {
                            List<BookToc> cachedTocs = bookCaching.getBookTocs();
                            if (portraitMode) {
                                cachedTocs = bookCaching.getBookTocs();
                            }
                            // A null cached TOC list ends the call before anything is written.
                            if (cachedTocs != null) {
                                boolean existed = false;
                                for (BookToc cachedToc : cachedTocs) {
                                    if (toc.equalTo(cachedToc)) {
                                        cachedToc.setPageInChapter(toc.getPageInChapter());
                                        cachedToc.setChapterIndex(toc.getChapterIndex());
                                        existed = true;
                                    }
                                }

                                if (!existed) {
                                    cachedTocs.add(toc);
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }

                // save book caching
                bookCaching.setBookState(bookState);
                // setChapterToCaching then makes the parsed chapters, carrying the merged
                // positions, the cached list.
                bookCaching.setBookMeta(bookMeta);
                bookCaching.setDataStructureVersion();
                setChapterToCaching();

                // Bookmarks are replaced wholesale by the list adapter's entries.
                if (bookmarkAdapter != null) {
                    bookCaching.getBookmarks().clear();
                    for (Bookmark bm : bookmarkAdapter.getArrBookmarks()) {
                        bookCaching.getBookmarks().add(bm);
                    }
                }

                // Only fields marked with @Expose are written.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                        .create();
                String jsonString = gson.toJson(bookCaching);
                Common.saveTextToFileInEpubIdFolder(".bookstate", epubId, jsonString, false);

                // Bookmarks and reading state are also saved to their own stores, which
                // loadBookStatus reads back over the JSON values.
                EpubBookMark localCached = new EpubBookMark(epubId);
                localCached.setList_bookmark(bookCaching.getBookmarks());
                localCached.saveBookMark();

                EpubBookState localState = new EpubBookState(epubId);
                localState.setBookState(bookCaching.getBookState());
                localState.saveBookState();

                cacheReading.saveNewReading(epubId);
            }
        } catch (Exception ex) {
            // Any exception is passed only to logStep, so a failed save goes unreported.
            logStep("ERROR WHEN CACHE BOOK STATUS: " + ex.getMessage() + ex.getStackTrace().toString());
        }
    }


    /**
     * Ignores counts of 0 or less. Writes the count into the cached chapter, the WebView's chapter
     * and the parser's chapter, which may be separate objects.
     */
    private void setCurrentChapterPageCount(int chapterTotalPage) {
        if (chapterTotalPage > 0) {
            getCurrentChapter().setPageCount(chapterTotalPage);
            if (webview != null) {
                webview.getCurrentChapter().setPageCount(chapterTotalPage);
            }

            if (genBookChapter != null) {
                genBookChapter.getCurrentChapter().setPageCount(chapterTotalPage);
            }

            logStep("==> NEW CHAPTER PAGE COUNT SET: " + chapterTotalPage);
        }
    }

    /**
     * Moves the reading position: mirrors page and chapter into the WebView, the parser and
     * bookState, then saves on a new thread. Each call starts a thread, which cacheBookStatus's
     * lock serializes.
     */
    private void setCurrentPageStatus(int currentPageInChapter, int currentChapterIndex, BookChapter currentChapter) {
        if (webview != null) {
            webview.setCurrentPage(currentPageInChapter);
            webview.setCurrentChapterIndex(currentChapterIndex);
            webview.setCurrentChapter(currentChapter);
        }

        if (genBookChapter != null) {
            genBookChapter.setCurrentChapterIndex(currentChapterIndex);
        }

        if (bookState != null) {
            bookState.setCurrentChapterIndex(currentChapterIndex);
            bookState.setCurrentPageInchapter(currentPageInChapter);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                cacheBookStatus();
            }
        }).start();

        logStep("====================== Save Status =======================");
        logStep("currentPageInChapter: " + currentPageInChapter);
        logStep("currentChapterIndex: " + currentChapterIndex);

        logStep("====================== End Status =======================");
    }

    /**
     * Loads the book status (bookmarks, page status, TOC index) from the cached file.
     *
     * @return the cached book status, or a new one if nothing was cached
     */
    public static BookCaching loadBookStatus(String epubID, boolean checkVersion) {
        // Reads the saved JSON; when nothing is stored Gson yields null and a new BookCaching is
        // used.
        String jsonString = Common.readTextFromFileInEpubIdFolder(".bookstate", epubID);

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create();
        BookCaching bookCaching = gson.fromJson(jsonString, BookCaching.class);
        if (bookCaching == null) {
            bookCaching = new BookCaching();
        }

        // NEW DATA STRUCTURE VERSION, RESET ALL OLD CACHED FOR SYNCRONIZATION.
        if (checkVersion && bookCaching.getDataStructureVersion() != BookCaching.DATA_STRUCTURE_VERSION) {
            // With the version check on, a cache written with another structure version is
            // discarded and the book's folder deleted.
            bookCaching = new BookCaching();
            Common.doDeleteData(Common.getEpubIdFolderPath(epubID));
            logStep("Cau truc data thay doi, thuc hien reset lại cache cua ebook!");
        }

        // Bookmarks and reading state always come from their own stores and replace whatever the
        // JSON held.
        EpubBookMark localBookMark = new EpubBookMark(epubID);
        localBookMark.loadBookMark();
        bookCaching.setBookmarks(localBookMark.getList_bookmark());

        EpubBookState localSate = new EpubBookState(epubID);
        localSate.loadBookState();
        bookCaching.setBookState(localSate.getBookState());

        return bookCaching;
    }

    /**
     * While the current chapter has no page count yet, asks the JS side to
     * lay out the chapter and reports that the data is still missing.
     */
    private boolean checkUnloadedJsData() {
        // gotoNextPage, gotoPreviousPage and updateBottomViewInfo stop when this returns true;
        // each such call sends the CSS rule request again.
        if (getCurrentChapter().getPageCount() <= 0) {
            jsi.addCSSRuleChapter(bookState.getCurrentChapterIndex());
            return true;
        }
        return false;
    }

    /**
     * Posts the end-of-book comment with the rating, OS release and device id on a worker thread.
     * Success shows a message, closes the rating dialog and the reader; failure shows an error
     * message. Cancelling only hides the spinner.
     */
    private class CreateCommentHandler extends AsyncTask implements OnCancelListener {

        private String comment;
        private String rating;
        private String title;
        private String ebook_id;
        private Context context;

        public CreateCommentHandler(Context context, String ebook_name, String comment, String ebook_id, String rating) {

            this.title = ebook_name;
            this.comment = comment;
            this.context = context;
            this.rating = rating;
            this.ebook_id = ebook_id;
        }

        /**
         * Raw AsyncTask, so the Boolean result arrives as Object and onPostExecute casts it.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            CommentModel mdl = new CommentModel(SessionInfo.memberid);
            return mdl.createComment(title, comment, android.os.Build.VERSION.RELEASE, MainActivity.device_id,
                    ebook_id, rating);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dismissSpinner();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissSpinner();
        }

        /**
         * Bridges the raw callback to the Boolean overload below.
         */
        @Override
        protected void onPostExecute(Object obj) {
            onPostExecute((Boolean) obj);
        }

        protected void onPostExecute(Boolean isSent) {
            dismissSpinner();
            if (isSent) {
                Toast.makeText(context, "Nhận xét của bạn đã được ghi nhận thành công!", Toast.LENGTH_SHORT).show();
                if (popupRating.isShowing()) {
                    popupRating.dismiss();
                }
                closeAndGoback();
            } else
                Toast.makeText(context, "Có lỗi khi gửi góp ý, vui lòng thử lại sau.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Searches the book: the search itself runs on the main thread through message 0. The worker
     * loops until results exist or the finish flag is set, then clears the flag and sends message
     * 1 to show them.
     */
    private class SearchingTask extends AsyncTask<Bundle, Integer, Exception> {
        String query;

        public SearchingTask(String query) {
            this.query = query;
        }

        @Override
        protected Exception doInBackground(Bundle... args) {
            sendMessageToMainHandler(0, query);
            // Exits on the first non-empty result list or the finish flag.
            for (; ; ) {
                if (searchResultList.size() != 0 || isFinishSearch) {
                    break;
                }
            }

            // Cleared so the next search waits again.
            isFinishSearch = false;
            sendMessageToMainHandler(1, null);

            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            hideLoading();
            super.onPostExecute(result);
        }
    }

    /**
     * List adapter for either font names or theme names, depending on the flag. Rows show the
     * current choice and apply a new one when tapped.
     */
    private class FontOrThemeAdapter extends BaseAdapter {

        private Context context;

        private boolean isFontLayout = false;

        public FontOrThemeAdapter(Context context, boolean isFontLayout) {
            this.context = context;
            this.isFontLayout = isFontLayout;
        }

        @Override
        public int getCount() {
            return isFontLayout ? arrFontFamily.length : arrThemeStyle.length;
        }

        @Override
        public String getItem(int position) {
            return isFontLayout ? arrFontFamily[position] : arrThemeStyle[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fot_item, null);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.lb_name);
            if (isFontLayout) {
                // The chosen font row gets a translucent white background, the others plain white.
                if (bookState.getPositionFontCheck() == position) {
                    tvName.setBackgroundColor(Color.parseColor("#80FFFFFF"));
                } else {
                    tvName.setBackgroundColor(Color.WHITE);
                }

                tvName.setText(arrFontFamily[position]);
            } else {
                if (bookState.getPositionThemeCheck() == position) {
                }
                // Each theme row is drawn in its own colours, and building it also recolours the
                // footer texts with that row's text colour.
                tvName.setBackgroundColor(Color.parseColor(arrBackGroundColor[position]));
                tvName.setTextColor(Color.parseColor(arrTextColor[position]));
                txtCurrentPage.setTextColor(Color.parseColor(arrTextColor[position]));
                txtCurrentChapterText.setTextColor(Color.parseColor(arrTextColor[position]));
                tvName.setText(arrThemeStyle[position]);
            }

            // Tapping a font reloads the chapter and resets saved pagination; tapping a theme only
            // reapplies colours and rebuilds flip images.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupSetting.dismiss();
                    cleanSearchResult();
                    if (isFontLayout) {
                        bookState.setPositionFontCheck(position);
                        BookChapter chapter = genBookChapter.getCurrentChapter();
                        loadWebviewWithChapter(chapter, false);
                        Log.i("Render in foreground", "public View getView(final int position, View convertView");
                        resetBookStatus();
                        renderChaptersContent();
                    } else {
                        bookState.setPositionThemeCheck(position);
                        loadTheme(true);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Clears saved pagination in the file on disk and resets note and highlight page numbers. It
     * works on a fresh copy read from disk, so the activity's bookCaching object is not changed
     * here.
     */
    private void resetBookStatus() {
        BookCaching bookCaching = loadBookStatus(epubId, false);
        bookCaching.resetStatus();

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create();
        String jsonString = gson.toJson(bookCaching);
        Common.saveTextToFileInEpubIdFolder(".bookstate", epubId, jsonString, false);

        // Note and highlight page numbers are reset only when the parser provides the book UUID.
        if (genBookChapter != null) {
            BookMetadataManager.getInstance(this).resetPageNumberOfNoteHighlight(genBookChapter.getBookUUID());
        }
    }

    /**
     * Builds and shows the end-of-book rating dialog, records the book as 100% read in the reading
     * cache and in the reading challenge, and sets readingPercent to 1.
     */
    public void showRatingPopup() {
        LayoutInflater inflaterRating = (LayoutInflater) this.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View viewRating = inflaterRating.inflate(R.layout.reader_popup_end_rating, null);
        final Button btnOK = (Button) viewRating.findViewById(R.id.btDang);
        Button btDong = (Button) viewRating.findViewById(R.id.btDong);
        final TextView txtRatingComment = (TextView) viewRating.findViewById(R.id.txtRatingComment);
        final RatingBar ratingBar = (RatingBar) viewRating.findViewById(R.id.rate_stars);

        // A new dialog is created on every call and stored for the comment task to dismiss.
        popupRating = new Dialog(this, R.style.TransparentDialog);
        popupRating.setContentView(viewRating);
        popupRating.setCancelable(true);
        popupRating.setCanceledOnTouchOutside(false);

        btDong.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupRating.isShowing()) {
                    popupRating.dismiss();
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                closeAndGoback();
            }
        });

        // Posting needs comment text; the rating sent is the bar's count as a string.
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text made only of spaces is not empty, so it is accepted.
                if (!txtRatingComment.getText().toString().matches("")) {
                    if (popupRating.isShowing()) {
                        popupRating.dismiss();
                    }
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    showSpinner();
                    CreateCommentHandler cch = new CreateCommentHandler(RenderActivity.this, epub.getName(), txtRatingComment.getText().toString(), epubId, String.valueOf(ratingBar.getCount()));
                    cch.execute();
                } else {
                    Toast.makeText(RenderActivity.this, R.string.comment_content_required, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        // Screens wider than 480 dp get a 480 dp dialog; narrower ones get 90% of the width, e.g.
        // 720 of 800 pixels.
        if (Common.pxToDp(this, width) > 480) {
            popupRating.getWindow().setLayout(Common.dpToPx(this, 480), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupRating.getWindow().setLayout((int) (width * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        popupRating.show();
        txtRatingComment.requestFocus();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                cacheReading.saveNewReadingPercent(epubId, 1F);
            }
        });

        readingPercent = 1F;
        // The book id must parse as an integer here, otherwise Integer.valueOf throws.
        new UpdateChallengeStatus(100, Integer.valueOf(epubId)).execute();
    }

    /**
     * Opens the main tab screen if it is not already running, then finishes the reader.
     */
    private void closeAndGoback() {
        if (!TabMainActivity.mActivityStarted) {
            Intent intent = new Intent(this, TabMainActivity.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Sends the book's read percentage to the reading challenge on a worker thread and ignores the
     * result.
     */
    public class UpdateChallengeStatus extends AsyncTask {

        int read_percent = 0;
        int read_book_id = -1;

        public UpdateChallengeStatus(int percent, int book_id) {
            read_book_id = book_id;
            read_percent = percent;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            ChallengeModel.updateReadBookStatus(read_book_id, read_percent);

            return null;
        }

    }

    /**
     * Confirms every page alert at once and returns true, so no alert dialog appears.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }
    }
}
