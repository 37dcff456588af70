/*
 * Shows the signed-in user's books as a list or a grid, narrowed by owner type, device or cloud
 * mode and search text, and sorted or grouped by the chosen filter, with each choice saved in
 * UserHistory. refreshBookList gathers the books on a background thread, merges reading progress
 * from BookReadingCache, filters them through FilterByShowDataMode and the search term, orders
 * them with SortBookData, and hands the result to MyListView on the UI thread. A tap goes to
 * selectBook, which either downloads the book or opens RenderActivity; a long press builds a
 * per-book context menu. The ebookLoading flag keeps refreshes from overlapping, and the static
 * selectedBookCaching and needRefreshBookList fields are shared with other screens. Account
 * problems reported by a sync or download go through ValidateAccountOnSync, which can wipe local
 * data and return to LoginActivity.
 */
package com.sytarix.komo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.plus.PlusShare;
import com.valmerel.IImageLoader;
import com.lantemex.SuperImageLoader;
import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.sytarix.book.AppManager;
import com.sytarix.book.BookBought;
import com.sytarix.book.BookCaching;
import com.sytarix.book.BookDetail;
import com.sytarix.book.BookManager;
import com.sytarix.book.BookMetadataManager;
import com.sytarix.book.BookReadingCache;
import com.sytarix.fcm.FcmFirebaseInstanceIdService;
import com.sytarix.model.AccountInfo;
import com.sytarix.model.AccountInfoResult;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.UserHistory;
import com.sytarix.util.BookInfoDialog;
import com.sytarix.util.BookUtil;
import com.sytarix.util.Common;
import com.sytarix.util.GATracker;
import com.sytarix.util.MyImageView;
import com.sytarix.util.MyListView;
import com.sytarix.util.PNCSQLiteHelper;
import com.sytarix.util.UIUtil;
import com.sytarix.util.social.GooglePlusKit;
import com.widget.ImageView;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Identifier;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * Library screen built on BaseActivity; the view fields below are reassigned on every call to
 * initActivity because setContentView replaces the whole layout.
 */
public class BookLibraryNewActivity extends BaseActivity {

    /**
     * VIEW_ON_DEVICE removes deleted-and-not-downloaded books, expired books and locally deleted
     * ids in FilterByShowDataMode, while VIEW_ON_CLOUD skips that step. The mode is saved as 0 or
     * 1 in last_library_show_data_mode.
     */
    private enum ShowDataMode {
        VIEW_ON_DEVICE, VIEW_ON_CLOUD
    }

    /**
     * The ordinal is saved in last_library_filter_mode, so reordering these constants changes the
     * meaning of saved preferences. The names also have to match the tags of the group rows in the
     * popup menu, because refreshBookList and changeViewGroup look rows up by name.
     */
    private enum FilterType {
        Newest, Title, Category, Author
    }

    /**
     * The order in which refreshListDropMenu adds these constants sets the row order of the
     * context menu. A tapped row position is mapped back through dropMenuItems.get.
     */
    private enum DropMenu {
        DOWNLOAD_BOOK, DOWNLOAD_NEW_VERSION, READ_BOOK, SHARE, DELETE_BOOK, SHOW_BOOK_INFO, MOVE_TO_TOP
    }

    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BookBought bookBought;
    /**
     * Starts as Title but is replaced from the saved history in initActivity and onResume before
     * any list is built.
     */
    private FilterType currentFilterType = FilterType.Title;
    private ShowDataMode showDataMode = ShowDataMode.VIEW_ON_DEVICE;
    private List<DropMenu> dropMenuItems = new ArrayList<DropMenu>();
    /**
     * Position of the long-pressed row in listView, or -1 while no row has been long-pressed. The
     * context menu listener reads it to find the book.
     */
    private int selectedBookIndex = -1;

    /**
     * Static so other activities can read it. Item clicks and menu actions clear it, and
     * selectBook fills it from RenderActivity.loadBookStatus before deciding whether to open or
     * re-download the book.
     */
    public static BookCaching selectedBookCaching; // cached current selected book
    /**
     * Set from outside this class. onResume consumes it by resetting it to false, showing the
     * swipe loader and starting a metadata sync.
     */
    public static boolean needRefreshBookList = false;
    private EditText searchText;
    private SwipeRefreshLayout swipeRefresh;
    private PopupWindow popMenu;
    private View menuView;
    private Button btnViewDevice;
    private Button btnViewCloud;
    private UserHistory userViewInfo;

    private MyListView<BookDetail> listView;

    private IImageLoader imageLoader;
    private LinearLayout contentHolder;
    /**
     * Set when selectBook finds the book's generated metadata missing or failed and starts a
     * download. onDownload checks it on completion, clears it and calls selectBook again, which
     * then opens the book.
     */
    public boolean flagToShowContentAfterParse = false;
    /**
     * Counts lifecycle passes without a login. Trace: onCreate sets it to 1 and calls checkLogin;
     * the following onResume sees 1, which is not above 1, so it only raises the count to 2; a
     * later resume calls checkLogin again. Any logged-in pass resets it to 0.
     */
    private int checkAccount = 0;
    /**
     * Guards refreshBookList against overlapping loads. It is set at the start of a load and
     * cleared either on the background thread after results are posted, or on the UI thread when a
     * book is being processed. A call that arrives while it is set only stores the filter type.
     */
    private boolean ebookLoading = false;
    private LinearLayout layoutNoBook;
    private Dialog itemContextMenu;
    /**
     * Written on the background thread of refreshBookList and replaced several times during one
     * load.
     */
    private List<BookDetail> listEpubs;

    private static final int REQUEST_CODE_BUY_BOOK = 9001;
    /**
     * Per-book reading entries (time, percent, unsent hit count). onCreate loads it before
     * checkUpdateHit reads it on another thread, and refreshBookList reloads it on each pass.
     */
    private BookReadingCache cachedReading;
    private Dialog sharingMenu;
    /**
     * Kept so the same listener object can be removed from AppManager before a new one is
     * registered, and again in onDestroy.
     */
    private AppManager.IAppEbookEnventListener ebookDownloadedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the layout is never built, so searchText stays null. onResume uses
        // that null to decide whether to call initActivity.
        if (!SessionInfo.isLoggedIn(this)) {
            checkAccount++;
            checkLogin(1);
        } else {
            checkAccount = 0;
            cachedReading = BookReadingCache.readBookReadingCached();
            initActivity(true);
            // The spinner is dismissed by hideSwipeLoader once the first refreshBookList pass
            // finishes.
            showSpinner();

            // update last hit
            checkUpdateHit();
        }
    }

    /**
     * Calls every time activity active
     */
    @Override
    protected void onResume() {
        super.onResume();

        // No layout work happens while logged out. Only the counter logic decides whether
        // checkLogin is called again.
        if (!SessionInfo.isLoggedIn(this)) {
            if (checkAccount > 1) {
                checkLogin(1);
            }
            checkAccount++;
        } else {
            checkAccount = 0;
            userViewInfo = new UserHistory();
            userViewInfo.loadUserHistory();

            // load current filter mode
            try {
                // A saved ordinal outside 0..3 throws ArrayIndexOutOfBoundsException and falls
                // back to Newest. For example, a stored 7 ends up as Newest.
                currentFilterType = FilterType.values()[userViewInfo.last_library_filter_mode];
            } catch (Exception exception) {
                currentFilterType = FilterType.Newest;
            }

            // Consume the flag first so that a second resume does not start another metadata sync.
            if (needRefreshBookList) {
                needRefreshBookList = false;
                showSwipeLoader();
                // sync metadata in background
                executeSyncMetadata();
            }

            // The layout is rebuilt when it has never been built (searchText null, as after a
            // logged-out onCreate) or when KOMOApplication reports a changed local configuration
            // for this activity.
            boolean checkChangedConfig = KOMOApplication.localConfigurationChanged(getLocalClassName());
            if (searchText == null || checkChangedConfig) {
                cachedReading = BookReadingCache.readBookReadingCached();
                initActivity(false);
            }
            // loadLater true makes the first pass show the offline list right away; that pass then
            // schedules a second, full pass after 500 ms.
            refreshBookList(false, searchText == null ? "" : searchText.getText().toString(), currentFilterType, true);

            // The push-token check does network work, so it runs off the main thread each time the
            // screen resumes while logged in.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FcmFirebaseInstanceIdService.checkAndSendTokenToServer(BookLibraryNewActivity.this);
                }
            }).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Releases the social setup done in initActivity and drops the download listener so
        // AppManager holds no reference to this activity.
        AppManager.getInstance().disposeSocial();
        AppManager.getInstance().removeEbookDownloadedListener(ebookDownloadedListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order. An open search panel is closed and cleared first;
        // exit is refused while BookManager reports a book in processing; otherwise the default
        // back action finishes the activity.
        LinearLayout headerSearchPanel = (LinearLayout) findViewById(R.id.headerSearchPanel);
        if (headerSearchPanel != null && headerSearchPanel.getVisibility() != View.GONE) {
            searchText.setText("");
            headerSearchPanel.setVisibility(View.GONE);
            refreshBookList(false, "", currentFilterType, false);
        } else if (BookManager.isProcessingBook()) {
            Toast.makeText(this, getResources().getString(R.string.toast_epub_downloading),
                    Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After a successful purchase the list is reloaded from the server with the current
            // search text.
            case REQUEST_CODE_BUY_BOOK:
                if (resultCode == RESULT_OK) {
                    showSwipeLoader();
                    syncBookList(searchText.getText().toString());
                }
                break;
            default:
                // Other request codes, including the 0 used for the Google+ share intent, are
                // forwarded to the GooglePlusKit held by AppManager when it exists.
                GooglePlusKit googleKit = AppManager.getInstance().getGoogleKit();
                if (googleKit != null) {
                    googleKit.handleActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * Sends each pending per-book hit count (lasthitnotupdate above 0) to the server on a
     * background thread. A count is zeroed only when updateBookHitForUser returns true, so a
     * failed send stays in the cache and is retried on a later launch. The cache is saved once
     * after the loop, and it must already be loaded before this runs.
     */
    private void checkUpdateHit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int j = 0; j < cachedReading.listReading.size(); j++) {
                    if (cachedReading.listReading.get(j).lasthitnotupdate > 0) {
                        AccountInfo info = new AccountInfo();
                        boolean updated = info.updateBookHitForUser(SessionInfo.memberid, cachedReading.listReading.get(j).epub_id, cachedReading.listReading.get(j).lasthitnotupdate);
                        if (updated) {
                            cachedReading.listReading.get(j).lasthitnotupdate = 0;
                        }
                    }
                }

                cachedReading.saveBookReadingCached();
            }
        }).start();
    }

    /**
     * Builds the whole screen. onCreate calls it with startApp true, and onResume calls it with
     * false when the views are missing or the configuration changed. Order matters here: menuView
     * and the view buttons must exist before setupBookList, which restores the view type and the
     * data mode through them.
     */
    private void initActivity(boolean startApp) {
        userViewInfo = new UserHistory();
        userViewInfo.loadUserHistory();

        // load current filter mode
        try {
            currentFilterType = FilterType.values()[userViewInfo.last_library_filter_mode];
        } catch (Exception exception) {
            currentFilterType = FilterType.Newest;
        }

        // Replacing the content view drops every previously found view, so each view field below
        // is looked up again.
        setContentView(R.layout.activity_bookstore_new);
        AppManager.getInstance().setUpSocial(getApplicationContext());
        BookMetadataManager.getInstance(this).openDatabase(this);

        refreshListDropMenu();

        bookBought = new BookBought(SessionInfo.memberid);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // The search text is read on the UI thread, and the sync is posted with zero delay so it
        // starts after the refresh callback returns.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final String txt = searchText.getText().toString();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncBookList(txt);
                    }
                }, 0);
            }
        });
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.color_tab_title));

        searchText = (EditText) findViewById(R.id.searchText);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                // An IME search action, IME_NULL, or an Enter key event each run the search and
                // consume the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchBook(v);
                    return true;
                }
                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change triggers a refilter. While ebookLoading is set, the call only
                // records the filter type and does not start a new load.
                refreshBookList(false, searchText.getText().toString(), currentFilterType, false);
            }
        });

        // Consumes Enter only on key down, so the search is not run a second time on key up.
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchBook(v);
                    return true;
                }
                return false;
            }
        });

        // popup menu
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        // The popup width comes from the numeric tag on libraryMenu, read as dip. For example, a
        // tag of "200" on a screen with density 2.0 gives 400 px. A missing or non-numeric tag
        // makes Integer.parseInt throw.
        menuView = LayoutInflater.from(this).inflate(R.layout.library_main_menu, null);
        // calculate width of popup with dip
        LinearLayout ly = (LinearLayout) menuView.findViewById(R.id.libraryMenu);
        int popUpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Integer.parseInt(ly.getTag().toString()), metrics);

        popMenu = new PopupWindow(menuView, popUpWidth, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        // A background drawable is required for setOutsideTouchable to dismiss a PopupWindow on
        // older platform versions; an empty BitmapDrawable keeps the popup visually unchanged.
        popMenu.setBackgroundDrawable(new BitmapDrawable());
        popMenu.setOutsideTouchable(true);

        btnViewDevice = (Button) findViewById(R.id.btnViewOnDevice);
        btnViewCloud = (Button) findViewById(R.id.btnViewOnCloud);
        btnViewCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeShowDataType(ShowDataMode.VIEW_ON_CLOUD, true);
            }
        });
        btnViewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeShowDataType(ShowDataMode.VIEW_ON_DEVICE, true);
            }
        });

        // init owner type menu state
        changeOwnerType(null);

        // setupBookList also applies the saved view type and data mode, so it must run after the
        // popup menu and both view buttons exist.
        setupBookList();

        contentHolder = (LinearLayout) findViewById(R.id.base_activity_relative_centerView);
        layoutNoBook = (LinearLayout) findViewById(R.id.layoutNoBook);
        // The list is created in code, not in the layout, and fills the central holder.
        contentHolder.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // A rebuilt layout replaces the listener of the previous build; onDestroy removes it.
        AppManager.getInstance().removeEbookDownloadedListener(ebookDownloadedListener);
        // Download callbacks can arrive on any thread, so the refresh is posted to the UI thread.
        AppManager.getInstance().addEbookDownloadedListener(ebookDownloadedListener = new AppManager.IAppEbookEnventListener() {
            @Override
            public void onDownloadedEbook(BookDetail bookDetail) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshBookList(false, searchText.getText().toString(), currentFilterType, false);
                    }
                });
            }
        });

        // Only the onCreate path sends the screen-view tracking, so rebuilding the layout on
        // resume does not count a new view.
        if (startApp) {
            KOMOApplication.sendViewTrack(BookLibraryNewActivity.class.getName(), getApplication());

            if (checkPlayServices() && !SessionInfo.memberid.equals("")) {
            }
        }
    }

    /**
     * Resets both buttons to black, then highlights the chosen one and saves 0 for device or 1 for
     * cloud. Setup passes refresh false to restore the state without loading; a user tap passes
     * true, which shows the spinner and reloads.
     */
    public void changeShowDataType(ShowDataMode mode, boolean refresh) {
        btnViewDevice.setTextColor(getResources().getColor(R.color.black));
        btnViewCloud.setTextColor(getResources().getColor(R.color.black));

        if (mode == ShowDataMode.VIEW_ON_DEVICE) {
            userViewInfo.last_library_show_data_mode = 0;
            btnViewDevice.setTextColor(getResources().getColor(R.color.color_tab_title));
        } else {
            userViewInfo.last_library_show_data_mode = 1;
            btnViewCloud.setTextColor(getResources().getColor(R.color.color_tab_title));
        }
        userViewInfo.cacheUserHistory();

        showDataMode = mode;
        if (refresh) {
            showSpinner();
            refreshBookList(false, searchText.getText().toString(), currentFilterType, false);
        }
    }

    /**
     * With null it syncs the owner-type rows of the menu from the saved string; with a tapped row
     * it toggles that row. The saved value is a plain concatenation of row tags, tested with
     * contains. For example, turning on BUY and then RENT gives "BUYRENT", and turning RENT off
     * removes that substring, leaving "BUY".
     */
    public void changeOwnerType(View v) {

        if (v == null) {
            // init

            View layout;
            layout = menuView.findViewWithTag("BUY");
            if (layout != null) {
                // setTextAppearance(Context, int) is used below API 23 and the single-argument
                // overload from API 23 on; the same split recurs throughout this class.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ((Button) layout.findViewWithTag("btnOwnerType")).setTextAppearance(this,
                            userViewInfo.last_library_view_owner_type.contains("BUY") ?
                                    R.style.LibraryMenuItemActive : R.style.LibraryMenuItem);
                } else {
                    ((Button) layout.findViewWithTag("btnOwnerType")).setTextAppearance(
                            userViewInfo.last_library_view_owner_type.contains("BUY") ?
                                    R.style.LibraryMenuItemActive : R.style.LibraryMenuItem);
                }
                ((CheckBox) layout.findViewWithTag("ckOwnerType"))
                        .setChecked(userViewInfo.last_library_view_owner_type.contains("BUY"));
            }

            layout = menuView.findViewWithTag("SUBSCRIPTION");
            if (layout != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ((Button) layout.findViewWithTag("btnOwnerType")).setTextAppearance(this, userViewInfo.last_library_view_owner_type
                            .contains("SUBSCRIPTION") ? R.style.LibraryMenuItemActive : R.style.LibraryMenuItem);
                } else {
                    ((Button) layout.findViewWithTag("btnOwnerType")).setTextAppearance(userViewInfo.last_library_view_owner_type
                            .contains("SUBSCRIPTION") ? R.style.LibraryMenuItemActive : R.style.LibraryMenuItem);
                }
                ((CheckBox) layout.findViewWithTag("ckOwnerType")).setChecked(userViewInfo.last_library_view_owner_type.contains("SUBSCRIPTION"));
            }

            // The ternary here is written negated but picks the same styles as the BUY and
            // SUBSCRIPTION rows: active when RENT is in the saved string.
            layout = menuView.findViewWithTag("RENT");
            if (layout != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ((Button) layout.findViewWithTag("btnOwnerType")).setTextAppearance(this, !userViewInfo.last_library_view_owner_type
                            .contains("RENT") ? R.style.LibraryMenuItem : R.style.LibraryMenuItemActive);
                } else {
                    ((Button) layout.findViewWithTag("btnOwnerType")).setTextAppearance(!userViewInfo.last_library_view_owner_type
                            .contains("RENT") ? R.style.LibraryMenuItem : R.style.LibraryMenuItemActive);
                }
                ((CheckBox) layout.findViewWithTag("ckOwnerType")).setChecked(userViewInfo.last_library_view_owner_type.contains("RENT"));
            }
        } else {
            // change
            List<View> views;
            int index;
            boolean isActive = false;
            // Flips each checkbox in the tapped row. isActive ends as the new state of the last
            // checkbox found, which with one checkbox per row is that row's new state and also
            // drives the button style below.
            views = UIUtil.findViewWithTagRecursively((ViewGroup) v, "ckOwnerType");
            for (index = 0; index < views.size(); index++) {
                if (!((CheckBox) views.get(index)).isChecked()) {
                    isActive = true;
                } else {
                    isActive = false;
                }
                ((CheckBox) views.get(index)).setChecked(isActive);
            }

            views = UIUtil.findViewWithTagRecursively((ViewGroup) v, "btnOwnerType");
            for (index = 0; index < views.size(); index++) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ((Button) views.get(index)).setTextAppearance(this, isActive ? R.style.LibraryMenuItemActive
                            : R.style.LibraryMenuItem);
                } else {
                    ((Button) views.get(index)).setTextAppearance(isActive ? R.style.LibraryMenuItemActive
                            : R.style.LibraryMenuItem);
                }
            }

            // The row's tag is added to or removed from the saved owner-type string, then the
            // popup closes and the list reloads with the new owner filter.
            if (isActive) {
                userViewInfo.last_library_view_owner_type += v.getTag().toString();
            } else {
                userViewInfo.last_library_view_owner_type = userViewInfo.last_library_view_owner_type.replace(v.getTag()
                        .toString(), "");
            }
            popMenu.dismiss();

            showSpinner();
            userViewInfo.cacheUserHistory();
            refreshBookList(false, searchText.getText().toString(), currentFilterType, false);
        }
    }

    /**
     * Radio-style choice between list and grid. Every row is reset to inactive and unchecked, then
     * only the tapped row is checked and styled active. A tag of "List" selects the list and saves
     * 0; any other tag selects the grid and saves 1.
     */
    public void changeViewType(View v) {
        List<View> views;
        int i;

        // reset all btnViewType to inactive style
        views = UIUtil.findViewWithTagRecursively((ViewGroup) menuView, "btnViewType");
        for (i = 0; i < views.size(); i++) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ((Button) views.get(i)).setTextAppearance(this, R.style.LibraryMenuItem);
            } else {
                ((Button) views.get(i)).setTextAppearance(R.style.LibraryMenuItem);
            }
        }

        // uncheck all ckViewType
        views = UIUtil.findViewWithTagRecursively((ViewGroup) menuView, "ckViewType");
        for (i = 0; i < views.size(); i++) {
            ((CheckBox) views.get(i)).setChecked(false);
        }

        // check
        views = UIUtil.findViewWithTagRecursively((ViewGroup) v, "ckViewType");
        for (i = 0; i < views.size(); i++) {
            ((CheckBox) views.get(i)).setChecked(true);
        }

        // set selected btnViewType to active style
        views = UIUtil.findViewWithTagRecursively((ViewGroup) v, "btnViewType");
        for (i = 0; i < views.size(); i++) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ((Button) views.get(i)).setTextAppearance(this, R.style.LibraryMenuItemActive);
            } else {
                ((Button) views.get(i)).setTextAppearance(R.style.LibraryMenuItemActive);
            }
        }
        popMenu.dismiss();

        if (v.getTag().toString().equals("List")) {
            listView.showList();
            userViewInfo.last_library_view_mode = 0;
            userViewInfo.cacheUserHistory();
        } else {
            listView.showGrid();
            userViewInfo.last_library_view_mode = 1;
            userViewInfo.cacheUserHistory();
        }
    }

    /**
     * Same radio pattern for the sort/group rows, whose tags are FilterType names. An unknown tag
     * falls through to Category. The UI step of refreshBookList also calls this to sync the menu;
     * the nested refreshBookList then finds ebookLoading set while that load is running and only
     * stores the filter type.
     */
    public void changeViewGroup(View view) {
        List<View> views;
        int i;

        // reset all btnViewGroup to inactive style
        views = UIUtil.findViewWithTagRecursively((ViewGroup) menuView, "btnViewGroup");
        for (i = 0; i < views.size(); i++) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ((Button) views.get(i)).setTextAppearance(this, R.style.LibraryMenuItem);
            } else {
                ((Button) views.get(i)).setTextAppearance(R.style.LibraryMenuItem);
            }
        }

        // uncheck all ckViewGroup
        views = UIUtil.findViewWithTagRecursively((ViewGroup) menuView, "ckViewGroup");
        for (i = 0; i < views.size(); i++) {
            ((CheckBox) views.get(i)).setChecked(false);
        }

        // check
        views = UIUtil.findViewWithTagRecursively((ViewGroup) view, "ckViewGroup");
        for (i = 0; i < views.size(); i++) {
            ((CheckBox) views.get(i)).setChecked(true);
        }

        // set selected btnViewGroup to active style
        views = UIUtil.findViewWithTagRecursively((ViewGroup) view, "btnViewGroup");
        for (i = 0; i < views.size(); i++) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ((Button) views.get(i)).setTextAppearance(this, R.style.LibraryMenuItemActive);
            } else {
                ((Button) views.get(i)).setTextAppearance(R.style.LibraryMenuItemActive);
            }
        }
        popMenu.dismiss();

        String filter = view.getTag().toString();
        if (filter.equals(FilterType.Title.name())) {
            refreshBookList(false, searchText.getText().toString(), FilterType.Title, false);
        } else if (filter.equals(FilterType.Author.name())) {
            refreshBookList(false, searchText.getText().toString(), FilterType.Author, false);
        } else if (filter.equals(FilterType.Newest.name())) {
            refreshBookList(false, searchText.getText().toString(), FilterType.Newest, false);
        } else {
            refreshBookList(false, searchText.getText().toString(), FilterType.Category, false);
        }
    }

    /**
     * Toggles the popup under the menu button. Focusability is set after showing, and update()
     * applies it to the window that is already visible.
     */
    public void showMenu(View v) {
        if (popMenu.isShowing()) {
            popMenu.dismiss();
        } else {
            popMenu.showAsDropDown(findViewById(R.id.btnMenu));

            popMenu.setFocusable(true);
            popMenu.update();
        }
    }

    /**
     * Restores the full menu in display order. setupItemContextMenu then removes the entries that
     * do not apply to the pressed book.
     */
    private void refreshListDropMenu() {
        dropMenuItems.clear();
        dropMenuItems.add(DropMenu.READ_BOOK);
        dropMenuItems.add(DropMenu.DOWNLOAD_BOOK);
        dropMenuItems.add(DropMenu.DOWNLOAD_NEW_VERSION);
        dropMenuItems.add(DropMenu.SHARE);
        dropMenuItems.add(DropMenu.DELETE_BOOK);
        dropMenuItems.add(DropMenu.SHOW_BOOK_INFO);
        dropMenuItems.add(DropMenu.MOVE_TO_TOP);
    }

    /**
     * Hides the soft keyboard before refiltering with the current text.
     */
    public void searchBook(View v) {
        String search = searchText.getText().toString();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

        refreshBookList(false, search, currentFilterType, false);
    }

    /**
     * Checks the account on a background thread. When the status is OK it reloads from the server
     * (refresh true) and starts a metadata sync. Any other status stops the swipe loader and goes
     * to ValidateAccountOnSync on the UI thread, which may log the user out.
     */
    private void syncBookList(final String textSearch) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AccountInfoResult userCheck = AccountInfo.isUserStatusOK();
                if (userCheck == AccountInfoResult.ACCOUNT_STATUS_OK) {
                    refreshBookList(true, textSearch, currentFilterType, false);

                    executeSyncMetadata();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSwipeLoader();
                            ValidateAccountOnSync(userCheck);
                        }
                    });
                }
            }
        }).start();

    }

    private void setupBookList() {

        // Anonymous MyListView that keeps its own reference to the item list. deleteBook edits the
        // list returned by getItems directly and then passes it back to setItems.
        listView = new MyListView<BookDetail>(BookLibraryNewActivity.this) {
            List<BookDetail> details = new ArrayList<>();
            // One placeholder drawable is shared by every thumbnail until its image loads.
            final Drawable defaultDrawable = getContext().getResources().getDrawable(R.drawable.ic_launcher);

            @Override
            public List<BookDetail> getItems() {
                return details;
            }

            @Override
            public void setItems(List<BookDetail> items) {
                details = items;
                super.setItems(items);
            }

            @Override
            protected int getItemLayoutId() {
                return R.layout.library_view_item_list;
            }

            @Override
            protected int getItemGridLayoutId() {
                return R.layout.library_view_item_grid;
            }

            @Override
            protected boolean supportGridMode() {
                return true;
            }

            @Override
            protected int getGridColumnWidthDimenId() {
                return R.dimen.library_grid_item_width;
            }

            // Binds one book to a list row: thumbnail, rental status, download overlay, title and
            // author, a group header in Category or Author mode, and a reading-progress bar.
            @Override
            protected void setupItem(int index, BookDetail epub, View view) {
                ImageView thumbnail = (ImageView) view.findViewById(R.id.img_bookList_item_thumnail);
                if (thumbnail != null) {
                    thumbnail.setDefaultDrawable(defaultDrawable);
                    thumbnail.setImageLoader(getImageLoader());
                    thumbnail.setImageSource(epub.getFixedUrl());
                }

                TextView rentStatus = (TextView) view.findViewById(R.id.rentStatus);
                if (rentStatus != null) {
                    if (epub.isRent()) {
                        rentStatus.setVisibility(View.VISIBLE);
                        if (epub.isExpired()) {
                            rentStatus.setText(R.string.book_rent_status_expired);
                        } else {
                            // Remaining rental days are rounded up. For example, 36 hours left is
                            // 129,600,000 ms divided by 86,400,000, which is 1.5, shown as 2. A
                            // result of 0, such as a small negative remainder whose ceiling is
                            // -0.0, is shown as 1 day.
                            long milis = epub.getAvailTo() - (new Date()).getTime();
                            int days = (int) Math.ceil((float) milis / (float) (1000 * 60 * 60 * 24));
                            if (days == 0) {
                                days = 1;
                            }
                            rentStatus.setText(String.format(getResources().getString(R.string.book_rent_satus_remain_day), String.valueOf(days)));
                        }
                    } else {
                        rentStatus.setVisibility(View.GONE);
                    }
                }


                android.widget.ImageView iconState = (android.widget.ImageView) view.findViewById(R.id.img_booklist_status_icon);//book_state

                if (iconState != null) {
                    setImageStateIconList(epub, iconState); // this icon always hide
                    iconState.setVisibility(View.GONE);
                }

                android.widget.ImageView iconLetter = (android.widget.ImageView) view.findViewById(R.id.img_booklist_letter_icon);
                if (iconLetter != null) {
                    iconLetter.setVisibility(View.INVISIBLE);
                    if (epub.hasLetter()) {
                        iconLetter.setVisibility(View.VISIBLE);
                    }
                    iconLetter.setVisibility(View.GONE);
                }

                // A percentage from 1 to 100 on a book that is not yet downloaded counts as a
                // download in progress for the overlay below.
                int percentageDownload = BookManager.getPercentageDownload(epub);

                LinearLayout downloadWrapper = (LinearLayout) view.findViewById(R.id.imgDownloadWrapper);
                MyImageView downloadWrapperImage = (MyImageView) view.findViewById(R.id.downloadWrapperImage);
                if (downloadWrapper != null && downloadWrapperImage != null) {

                    boolean showDownloadWrapper = false;
                    // The overlay shows a download icon for books that can be downloaded but are
                    // not yet on the device.
                    if (epub.canDownload() && !epub.isDownloaded()) {
                        showDownloadWrapper = true;
                    }
                    // While the book is being generated or downloading, the overlay shows the
                    // loading animation. The "Loading" tag stops a rebind from restarting the
                    // animation that is already running on this view.
                    if (BookManager.isGeneratingEpub(epub) || (!epub.isDownloaded() && percentageDownload <= 100 && percentageDownload > 0)) {
                        if (downloadWrapperImage.getTag() == null || !downloadWrapperImage.getTag().toString().equals("Loading")) {
                            downloadWrapperImage.setTag("Loading");
                            downloadWrapperImage.setImageDrawable(null);
                            downloadWrapperImage.setBackground(getResources().getDrawable(R.drawable.book_loading_animation));
                            AnimationDrawable frameAnimation = (AnimationDrawable) downloadWrapperImage.getBackground();
                            frameAnimation.start();
                        }
                        showDownloadWrapper = true;
                    } else {
                        downloadWrapperImage.setImageResource(R.drawable.ic_download_book);
                        downloadWrapperImage.setBackground(null);
                    }

                    if (showDownloadWrapper) {
                        downloadWrapper.setVisibility(View.VISIBLE);
                    } else {
                        downloadWrapper.setVisibility(View.GONE);
                    }
                }

                TextView tvTitle = (TextView) view.findViewById(R.id.tv_booklist_item_title);
                TextView tvAuthor = (TextView) view.findViewById(R.id.tv_booklist_item_author);
                TextView tvGroup = (TextView) view.findViewById(R.id.tv_booklist_item_group);

                if (tvGroup != null) {
                    tvGroup.setVisibility(View.GONE);
                }

                if (tvTitle != null) {
                    tvTitle.setText(epub.getName());
                }
                if (tvAuthor != null) {
                    tvAuthor.setText(epub.getAuthor());
                }

                // In Category or Author mode a row shows a group header when it is the first row
                // or its category or author differs from the previous row. This relies on
                // SortBookData having sorted by the same field. For example, categories A, A, B
                // put headers on rows 0 and 2.
                switch (currentFilterType) {
                    case Category:
                    case Author:
                        boolean isHeader = false;
                        // For row 0 this asks for index -1; a null result marks the row as a
                        // header.
                        BookDetail bookBefore = getItemAt(index - 1);
                        if (bookBefore == null) {
                            isHeader = true;
                        }
                        if (bookBefore != null) {
                            if (currentFilterType == FilterType.Category) {
                                if (epub.getCategory() != null && !epub.getCategory().equals(bookBefore.getCategory())) {
                                    isHeader = true;
                                }
                            } else if (currentFilterType == FilterType.Author) {
                                if (epub.getAuthor() != null && !epub.getAuthor().equals(bookBefore.getAuthor())) {
                                    isHeader = true;
                                }
                            }
                        }
                        if (tvGroup != null) {
                            tvGroup.setVisibility(isHeader ? View.VISIBLE : View.GONE);
                            tvGroup.setText(currentFilterType == FilterType.Author ? epub.getAuthor() : epub.getCategory());
                        }
                        // In Author mode the header already shows the author, so the author line
                        // shows the category instead.
                        if (currentFilterType == FilterType.Author && tvAuthor != null) {
                            tvAuthor.setText(epub.getCategory());
                        }
                        break;
                }

                LinearLayout bookPercentLayout = (LinearLayout) view.findViewById(R.id.bookPercentLayout);
                LinearLayout bookPercentProgress = (LinearLayout) view.findViewById(R.id.bookPercentProgress);
                TextView bookPercentNumber = (TextView) view.findViewById(R.id.bookPercentNumber);
                if (bookPercentLayout != null) {
                    // The bar width comes from the layout's tag such as "120dip", with the suffix
                    // stripped and converted from dip to px. A lastPercent of 0.25 then gives a 30
                    // dip progress fill and the text "25%".
                    int layoutWidth = Double.valueOf(bookPercentLayout.getTag().toString().replace("dip", "")).intValue();
                    bookPercentLayout.getLayoutParams().width = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, layoutWidth, getResources().getDisplayMetrics());
                    bookPercentLayout.requestLayout();

                    // Unread books hide the bar entirely in the list (GONE); the grid uses
                    // INVISIBLE so cells keep the same height.
                    if (epub.getLastPercent() == 0) {
                        bookPercentLayout.setVisibility(View.GONE);
                    } else {
                        bookPercentLayout.setVisibility(View.VISIBLE);
                        bookPercentNumber.setText(String.format("%s%%", String.valueOf((int) (epub.getLastPercent() * 100))));
                        bookPercentProgress.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                epub.getLastPercent() * layoutWidth, getResources().getDisplayMetrics());
                        bookPercentProgress.requestLayout();
                    }
                }

                LinearLayout layoutItemSeparate = (LinearLayout) view.findViewById(R.id.layoutItemSeparate);
                if (layoutItemSeparate != null) {
                    layoutItemSeparate.setVisibility(View.VISIBLE);
                    // The separator above the first row is hidden unless a group header is showing
                    // there.
                    if (index == 0 && tvGroup != null && tvGroup.getVisibility() != View.VISIBLE) {
                        layoutItemSeparate.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            protected void setupGridItem(int index, BookDetail epub, View view) {
                if (epub != null) {
                    ImageView thumbnail = (ImageView) view.findViewById(R.id.img_bookgrid_item_thumnail);
                    if (thumbnail != null) {
                        thumbnail.setDefaultDrawable(defaultDrawable);
                        thumbnail.setImageLoader(getImageLoader());
                        thumbnail.setImageSource(epub.getFixedUrl());
                    }

                    TextView rentStatus = (TextView) view.findViewById(R.id.rentStatus);
                    if (rentStatus != null) {
                        if (epub.isRent()) {
                            rentStatus.setVisibility(View.VISIBLE);

                            if (epub.isExpired()) {
                                rentStatus.setText(R.string.book_rent_status_expired);
                            } else {

                                long milis = epub.getAvailTo() - (new Date()).getTime();
                                int days = (int) Math.ceil((float) milis / (float) (1000 * 60 * 60 * 24));
                                if (days == 0) {
                                    days = 1;
                                }
                                rentStatus.setText(String.format(getResources().getString(R.string.book_rent_satus_remain_day), String.valueOf(days)));
                            }
                        } else {
                            rentStatus.setVisibility(View.GONE);
                        }
                    }

                    android.widget.ImageView iconState = (android.widget.ImageView) view.findViewById(R.id.img_bookgrid_status_icon);

                    // setImageStateIconGrid picks the drawable for downloaded books, and the view
                    // is then set GONE.
                    if (iconState != null && epub.isDownloaded()) {
                        setImageStateIconGrid(epub, iconState);
                        iconState.setVisibility(View.GONE);
                    }

                    android.widget.ImageView iconLetter = (android.widget.ImageView) view.findViewById(R.id.img_bookgrid_letter_icon);
                    if (iconLetter != null) {
                        iconLetter.setVisibility(View.INVISIBLE);
                        if (epub.hasLetter()) {
                            iconLetter.setVisibility(View.VISIBLE);
                        }
                        iconLetter.setVisibility(View.GONE);
                    }

                    int percentageDownload = BookManager.getPercentageDownload(epub);

                    LinearLayout downloadWrapper = (LinearLayout) view.findViewById(R.id.imgDownloadWrapper);
                    MyImageView downloadWrapperImage = (MyImageView) view.findViewById(R.id.downloadWrapperImage);
                    if (downloadWrapper != null && downloadWrapperImage != null) {

                        boolean showDownloadWrapper = false;
                        if (epub.canDownload() && !epub.isDownloaded()) {
                            showDownloadWrapper = true;
                        }
                        if (BookManager.isGeneratingEpub(epub) || (!epub.isDownloaded() && percentageDownload <= 100 && percentageDownload > 0)) {
                            if (downloadWrapperImage.getTag() == null || !downloadWrapperImage.getTag().toString().equals("Loading")) {
                                downloadWrapperImage.setTag("Loading");
                                downloadWrapperImage.setImageDrawable(null);
                                downloadWrapperImage.setBackground(getResources().getDrawable(R.drawable.book_loading_animation));
                                AnimationDrawable frameAnimation = (AnimationDrawable) downloadWrapperImage.getBackground();
                                frameAnimation.start();
                            }
                            showDownloadWrapper = true;
                        } else {
                            downloadWrapperImage.setImageResource(R.drawable.ic_download_book);
                            downloadWrapperImage.setBackground(null);
                        }

                        if (showDownloadWrapper) {
                            downloadWrapper.setVisibility(View.VISIBLE);
                        } else {
                            downloadWrapper.setVisibility(View.GONE);
                        }
                    }

                    LinearLayout bookPercentLayout = (LinearLayout) view.findViewById(R.id.bookPercentLayout);
                    LinearLayout bookPercentProgress = (LinearLayout) view.findViewById(R.id.bookPercentProgress);
                    TextView bookPercentNumber = (TextView) view.findViewById(R.id.bookPercentNumber);
                    if (bookPercentLayout != null) {
                        int layoutWidth = Double.valueOf(bookPercentLayout.getTag().toString().replace("dip", "")).intValue();
                        bookPercentLayout.getLayoutParams().width = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, layoutWidth, getResources().getDisplayMetrics());
                        bookPercentLayout.requestLayout();
                        if (epub.getLastPercent() == 0) {
                            bookPercentLayout.setVisibility(View.INVISIBLE);
                        } else {
                            bookPercentLayout.setVisibility(View.VISIBLE);
                            bookPercentNumber.setText(String.format("%s%%", String.valueOf((int) (epub.getLastPercent() * 100))));
                            bookPercentProgress.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    epub.getLastPercent() * layoutWidth, getResources().getDisplayMetrics());
                            bookPercentProgress.requestLayout();
                        }
                    }
                }

            }
        };


        // A long press records the row position and opens the context menu; returning true
        // consumes the press so no click follows.
        listView.setLongClickable(true);
        listView.setOnItemLongClicked(new MyListView.OnItemLongClicked<BookDetail>() {
            @Override
            public boolean longClicked(int pos, BookDetail itm, View view) {
                selectedBookIndex = pos;
                setupItemContextMenu();
                return true;
            }
        });

        listView.setOnItemClicked(new MyListView.OnItemClicked<BookDetail>() {
            @Override
            public void clicked(int position, final BookDetail bookDetail) {
                // Cleared so that selectBook and the screens it opens do not see the state of a
                // previously chosen book.
                selectedBookCaching = null;

                if (bookDetail != null) {
                    // Expired books only show a message. A book with a newer revision goes through
                    // the update prompt with continueOnCancel true, so cancelling still opens the
                    // copy already on the device.
                    if (bookDetail.isExpired()) {
                        final String message = BookLibraryNewActivity.this.getResources().getString(R.string.alert_expired_book_text);
                        showMessage(message);
                    } else if (bookDetail.hasNewRevision()) {
                        downloadNewVersion(bookDetail, true);
                    } else {
                        selectBook(bookDetail);
                    }
                }
            }
        });

        // Restores the saved grid mode by simulating a tap on the grid row; list mode is the
        // MyListView default.
        if (userViewInfo.last_library_view_mode == 1) {
            changeViewType(menuView.findViewById(R.id.viewTypeGrid));
        }

        if (userViewInfo.last_library_show_data_mode == 0) {
            changeShowDataType(ShowDataMode.VIEW_ON_DEVICE, false);
        } else {
            changeShowDataType(ShowDataMode.VIEW_ON_CLOUD, false);
        }

        listView.setDeviderDrawable(null);
        listView.setDeviderHeight(0);

        // Pull-to-refresh is enabled only when the list is scrolled to the very top. For example,
        // first visible item 0 with its top at -20 px disables it, so a swipe down scrolls the
        // list instead.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                if (swipeRefresh != null) {
                    swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            }
        });
    }

    /**
     * Main load path. refresh true reloads owner books from the server, term is the search text,
     * filterType becomes the current sort, and loadLater true schedules a second full pass 500 ms
     * after the first. A call made while a load is running only stores the filter type.
     */
    private void refreshBookList(final boolean refresh, final String term, final FilterType filterType, final boolean loadLater) {
        currentFilterType = filterType;
        if (!ebookLoading) {
            ebookLoading = true;

            // The filter is saved before loading, so it survives even if this load is cut short.
            userViewInfo.last_library_filter_mode = currentFilterType.ordinal();
            userViewInfo.cacheUserHistory();

            // On the UI thread: if a book is being processed it stops the loader and clears the
            // guard; otherwise it syncs the menu highlight to the filter. The background load
            // below is started either way.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BookManager.isProcessingBook()) {
                        hideSwipeLoader();
                        ebookLoading = false;
                    } else {
                        // Enum toString returns the constant name, which matches the menu row tags
                        // such as "Title" or "Author".
                        View filterView = menuView.findViewWithTag(filterType.toString());
                        if (filterView != null) {
                            changeViewGroup(filterView);
                        }
                    }
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!loadLater) {
                        // Copies the session's owner list so the filtering below does not remove
                        // books from SessionInfo; the cast assumes getOwnerBooks returns an
                        // ArrayList.
                        listEpubs = (List<BookDetail>) (((ArrayList<BookDetail>) SessionInfo
                                .getOwnerBooks()).clone());

                        // The server list is fetched when a refresh was asked for or the session
                        // holds no books yet.
                        if (refresh || listEpubs == null || listEpubs.size() == 0) {
                            listEpubs = SessionInfo.loadOwnerBook(
                                    BookLibraryNewActivity.this, true);
                        }
                    }

                    // A null result from BookManager becomes an empty list so the loops below need
                    // no null checks.
                    listEpubs = BookManager.getListBookOffline(BookLibraryNewActivity.this);
                    if (listEpubs == null) {
                        listEpubs = new ArrayList<>();
                    }

                    // Reloads the reading cache and copies the last read time and percent from the
                    // first entry whose epub_id matches each book; these feed the Newest sort and
                    // the progress bars.
                    cachedReading = BookReadingCache.readBookReadingCached();
                    for (BookDetail epub : listEpubs) {
                        for (int j = 0; j < cachedReading.listReading.size(); j++) {
                            if (cachedReading.listReading.get(j).epub_id.equals(epub.getId())) {
                                epub.setLast_read(cachedReading.listReading.get(j).time);
                                epub.setLastPercent(cachedReading.listReading.get(j).percent);
                                break;
                            }
                        }
                    }
                    listEpubs = FilterByShowDataMode(listEpubs);

                    List<BookDetail> filterList = new ArrayList<>();

                    // Both the term and each title and author pass through
                    // Common.convertStringVietnamese and lowercasing. A book matches when either
                    // field contains the term as a substring, and an empty term keeps every book.
                    if (!TextUtils.isEmpty(term)) {
                        // has filter
                        final String searchString = Common.convertStringVietnamese(term);
                        for (BookDetail epub : listEpubs) {
                            String title = Common.convertStringVietnamese(epub.getName()).toLowerCase();
                            String author = Common.convertStringVietnamese(epub.getAuthor()).toLowerCase();
                            if (title.contains(searchString.toLowerCase()) || author.contains(searchString.toLowerCase())) {
                                filterList.add(epub);
                            }
                        }

                    } else {
                        // no filter, got all
                        filterList.addAll(listEpubs);
                    }
                    // sort follow filterType
                    filterList = SortBookData(filterList);

                    // Captured in a final local so the UI runnable sees this pass's result even if
                    // listEpubs is replaced later.
                    final List<BookDetail> filterListFinal = filterList;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The empty-library panel is hidden first and shown again only when
                            // the result is empty.
                            layoutNoBook.setVisibility(View.GONE);

                            if (filterListFinal != null) {
                                listView.setItems(filterListFinal);
                                if (filterListFinal.size() == 0) {
                                    layoutNoBook.setVisibility(View.VISIBLE);
                                }
                            } else {
                                layoutNoBook.setVisibility(View.VISIBLE);
                            }
                            listView.requestLayout();
                        }
                    });
                    // The guard is cleared right after the UI update is posted, so a new load may
                    // start before that update has run.
                    ebookLoading = false;
                    hideSwipeLoader();

                    // The Handler is created inside the UI runnable, so it is bound to the main
                    // looper and the second pass also starts from the main thread.
                    if (loadLater) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshBookList(refresh, term, filterType, false);
                                    }
                                }, 500);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Filters in two stages and mutates the passed list when in device mode. First, device mode
     * removes deleted-and-not-downloaded books, expired books and the ids
     * BookUtil.loadEpubNotDeletedInServer returns. Then, in both modes, a book is kept when it is
     * bought, subscribed or rented and that tag is in the saved owner-type string, or when it has
     * none of these three types.
     */
    private List<BookDetail> FilterByShowDataMode(List<BookDetail> epubs) {
        // filter in device store
        if (showDataMode == ShowDataMode.VIEW_ON_DEVICE) {
            List<BookDetail> rmItems = new ArrayList<>();
            for (BookDetail epub : epubs) {
                if (epub.isDeletedAndNotDownloaded() || epub.isExpired()) {
                    rmItems.add(epub);
                }
            }
            epubs.removeAll(rmItems);

            rmItems = new ArrayList<>();
            // executeDeleteEpub records ids with BookUtil.saveDeletedEpub when the server removal
            // fails or there is no connection; matching books are hidden here.
            ArrayList<String> deletedEpubIds = BookUtil.loadEpubNotDeletedInServer();
            for (String epubId : deletedEpubIds) {
                for (BookDetail epub : epubs) {
                    if (epubId.equals(epub.getId())) {
                        rmItems.add(epub);
                        break;
                    }
                }
            }
            epubs.removeAll(rmItems);
        }

        List<BookDetail> result = new ArrayList<>();
        // Example with a saved string of "BUY": a bought book is kept, a rented book is dropped,
        // and a book that is neither bought, subscribed nor rented is kept.
        for (BookDetail epub : epubs) {
            if (epub.isBuying() && userViewInfo.last_library_view_owner_type.contains("BUY")) {
                result.add(epub);
            } else if (epub.isSubscription() && userViewInfo.last_library_view_owner_type.contains("SUBSCRIPTION")) {
                result.add(epub);
            } else if (epub.isRent() && userViewInfo.last_library_view_owner_type.contains("RENT")) {
                result.add(epub);
            } else if (!epub.isBuying() && !epub.isSubscription() && !epub.isRent()) {
                result.add(epub);
            }
        }
        return result;
    }

    /**
     * Adds a new reading entry for the book through saveNewReading, and then reloads so the cache
     * is merged back in as the book's last-read data.
     */
    private void moveBookToTop(BookDetail epub) {
        showSpinner();
        cachedReading.saveNewReading(epub.getId());
        refreshBookList(false, searchText.getText().toString(), currentFilterType, false);
    }

    /**
     * Sorts the list in place by currentFilterType and returns it. An exception thrown by a
     * comparator is caught, and the list is returned in whatever order it was left.
     */
    private List<BookDetail> SortBookData(List<BookDetail> filterList) {
        // A Collator for the "vi" locale orders accented letters by that language's rules rather
        // than by raw char values.
        final Collator collator = Collator.getInstance(new Locale("vi"));
        try {
            Comparator<BookDetail> comparator;
            switch (currentFilterType) {
                case Category:
                    // A null category sorts before others; equal categories fall back to a
                    // case-insensitive name compare; different categories are collated lowercased.
                    // For example, ("Art", "Zen") and ("Art", "Alpha") give Alpha before Zen, both
                    // in Art.
                    comparator = new Comparator<BookDetail>() {
                        @Override
                        public int compare(BookDetail b1, BookDetail b2) {
                            if (b1.getCategory() == null) {
                                return -1;
                            }
                            if (b2.getCategory() == null) {
                                return 1;
                            } else {
                                if (b1.getCategory().equals(b2.getCategory())) {
                                    return b1.getName().compareToIgnoreCase(b2.getName());
                                } else {
                                    return collator.compare(b1.getCategory().toLowerCase(), b2.getCategory().toLowerCase());
                                }
                            }
                        }
                    };
                    Collections.sort(filterList, comparator);
                    break;
                case Author:
                    comparator = new Comparator<BookDetail>() {
                        @Override
                        public int compare(BookDetail b1, BookDetail b2) {
                            if (b1.getAuthor() == null) {
                                return -1;
                            }
                            if (b2.getAuthor() == null) {
                                return 1;
                            } else {
                                if (b1.getAuthor().equals(b2.getAuthor())) {
                                    return b1.getName().compareToIgnoreCase(b2.getName());
                                } else {
                                    return collator.compare(b1.getAuthor().toLowerCase(), b2.getAuthor().toLowerCase());
                                }
                            }
                        }
                    };
                    Collections.sort(filterList, comparator);

                    break;
                case Newest:
                    // Newest first by last-read time, then by later availFrom, then by name in
                    // reverse collation. For example, last_read values 200 and 100 put the 200
                    // book first, since rhs minus lhs is positive when rhs is newer.
                    Collections.sort(filterList, new Comparator<BookDetail>() {
                        @Override
                        public int compare(BookDetail lhs, BookDetail rhs) {
                            // Longs are reduced to -1, 0 or 1 instead of being cast to int, so
                            // large time differences cannot overflow into the wrong sign.
                            long timeCompare = rhs.getLast_read() - lhs.getLast_read();
                            if (timeCompare > 0) {
                                return 1;
                            } else if (timeCompare < 0) {
                                return -1;
                            } else {
                                timeCompare = rhs.getAvailFrom() - lhs.getAvailFrom();
                                if (timeCompare > 0) {
                                    return 1;
                                } else if (timeCompare < 0) {
                                    return -1;
                                } else {
                                    // Books without a name come first.
                                    if (lhs.getName() == null) {
                                        return rhs.getName() == null ? 0 : -1;
                                    } else if (rhs.getName() == null) {
                                        return 1;
                                    } else {
                                        return collator.compare(rhs.getName().toLowerCase(), lhs.getName().toLowerCase());
                                    }
                                }
                            }
                        }
                    });
                    break;
                case Title:
                    // Title order: books with a null name first, then names collated lowercased.
                    comparator = new Comparator<BookDetail>() {
                        @Override
                        public int compare(BookDetail b1, BookDetail b2) {
                            if (b1.getName() == null || b2.getName() == null) {
                                // books without a name come first
                                return b1.getName() == null ? (b2.getName() == null ? 0 : -1) : 1;
                            }
                            return collator.compare(b1.getName().toLowerCase(), b2.getName().toLowerCase());
                        }
                    };
                    Collections.sort(filterList, comparator);
                    break;
            }
        } catch (Exception e) {
        }
        return filterList;
    }

    /**
     * Posts to the UI thread, so background threads may call it. It stops the swipe indicator and
     * also dismisses the spinner started by showSpinner.
     */
    private void hideSwipeLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                    dismissSpinner();
                }
            }
        });
    }

    private void showSwipeLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        });
    }

    /**
     * processingStatus 1 means a download is running and 2 means data is being initialized; both
     * show a toast and do nothing more. A downloaded book with account info is checked and opened
     * on a background thread. Anything else is downloaded when a connection exists.
     */
    public void selectBook(final BookDetail epub) {
        if (epub != null) {
            // check epub is processing data?
            int processStatus = BookManager.processingStatus(epub);
            if (processStatus == 1) {
                // show message processing
                Toast.makeText(this, getResources().getString(R.string.toast_epub_downloading),
                        Toast.LENGTH_LONG).show();

            } else if (processStatus == 2) {
                // show message data initializing
                Toast.makeText(this, getResources().getString(R.string.toast_epub_init_data),
                        Toast.LENGTH_LONG).show();

            } else if (epub.isDownloaded() && SessionInfo.accountInfo != null) {
                // open epub
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An expired non-subscription book shows a message, has its cached data
                        // cleaned and triggers a server reload with an empty search term.
                        if (epub.isExpired() && !epub.isSubscription()) {
                            final String message = BookLibraryNewActivity.this.getResources().getString(R.string.alert_expired_book_text);
                            showMessage(message);

                            Common.cleanCachedIfRemoveEpub(epub.getId());
                            refreshBookList(true, "", currentFilterType, false);
                        } else if (epub.isSubscription() && SessionInfo.accountInfo != null && SessionInfo.accountInfo.isSubscriberExpired()) {
                            showMessage(getString(R.string.reader_subscription_expired_message));
                        } else if (epub.isLending()) {
                            showMessage(BookLibraryNewActivity.this.getResources().getString(R.string.alert_lent_book_text));
                        } else {
                            // loadBookStatus runs on the background thread. The open-or-regenerate
                            // decision then runs on the UI thread, because it either starts an
                            // activity or starts a download.
                            selectedBookCaching = RenderActivity.loadBookStatus(epub.getId(), true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean success = false;
                                    if (selectedBookCaching != null && selectedBookCaching.getBookMeta() != null) {
                                        success = selectedBookCaching.getBookMeta().getGeneratedSucceeed();
                                    }

                                    // Missing or unsuccessful generated metadata triggers a
                                    // download with flagToShowContentAfterParse set, so onDownload
                                    // reopens the book once the download finishes.
                                    if (!success) {
                                        flagToShowContentAfterParse = true;
                                        BookManager.download(BookLibraryNewActivity.this, epub, downloadBookListener);
                                    } else {
                                        // RenderActivity receives the book id as the "epubId"
                                        // extra, while the full BookDetail is handed over through
                                        // BookManager's selected epub.
                                        BookManager.getInstance().setSelectEpub(
                                                epub);
                                        Intent intent = new Intent(BookLibraryNewActivity.this, RenderActivity.class);

                                        intent.putExtra("epubId", epub.getId());

                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                }).start();
                KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "Read ebook: " + epub.getName(),
                        getApplication());
            } else {
                if (!Common.checkInternetConnection(BookLibraryNewActivity.this)) {
                    Toast.makeText(BookLibraryNewActivity.this,
                            getResources().getString(R.string.text_nointernet),
                            Toast.LENGTH_SHORT).show();
                } else {
                    BookManager.download(BookLibraryNewActivity.this, epub, downloadBookListener);

                    KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "Download ebook: " + epub.getName(),
                            getApplication());
                }
            }
        }
    }

    /**
     * Receives download events from BookManager for books started from this screen; every event
     * redraws the list so the overlay and progress update.
     */
    private BookManager.IDownloadBookListener downloadBookListener = new BookManager.IDownloadBookListener() {

        @Override
        public void onFinished(BookDetail epub) {
            listView.refreshListView();
        }

        @Override
        public void onFailed(BookDetail epub, AccountInfoResult userCheck, String err_msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty err_msg means there is nothing to toast; the account status is
                    // still validated and may log the user out.
                    if (!err_msg.equals("")) {
                        Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                    }
                    listView.refreshListView();
                    ValidateAccountOnSync(userCheck);
                }
            });

        }

        @Override
        public void onStartDownload(BookDetail epub) {
            // The start toast is shown only for books not yet on the device.
            if (epub != null && !epub.isDownloaded()) {
                Toast.makeText(BookLibraryNewActivity.this,
                        String.format(
                                BookLibraryNewActivity.this.getResources().getString(
                                        R.string.text_downloadepub_format), epub
                                        .getName()), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDownload(BookDetail epub, int percentage, boolean finished) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // refresh list
                    listView.refreshListView();

                    // need to show content
                    if (finished && flagToShowContentAfterParse) {
                        flagToShowContentAfterParse = false;
                        listView.refreshListView();
                        selectBook(epub);
                    }
                }
            });
        }
    };

    /**
     * Metadata sync uses a fresh PNCSQLiteHelper on its own thread, independent of the list
     * refresh.
     */
    private void executeSyncMetadata() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.syncMetadata(new PNCSQLiteHelper(BookLibraryNewActivity.this));
            }
        }).start();
    }


    /**
     * A deactivated or unknown device, a locked account, or a wrong password or username each show
     * a toast, wipe local user data and return to login. An offline result only shows a toast. It
     * returns true only for statuses outside these cases, such as OK.
     */
    private boolean ValidateAccountOnSync(AccountInfoResult userCheck) {
        boolean result = false;
        if (userCheck == AccountInfoResult.ACCOUNT_STATUS_DEVICE_DEACTIVATED) {
            Toast.makeText(getApplicationContext(), R.string.text_account_device_locked, Toast.LENGTH_LONG).show();
            clearUserData();
            doLogout();
        } else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_DEVICE_NOT_EXISTS) {
            Toast.makeText(getApplicationContext(), R.string.text_account_device_not_found, Toast.LENGTH_LONG).show();
            clearUserData();
            doLogout();
        } else if (userCheck == AccountInfoResult.ACCOUNT_LOCKED) {
            Toast.makeText(getApplicationContext(), R.string.text_account_is_locked, Toast.LENGTH_LONG).show();
            clearUserData();
            doLogout();
        } else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_PASSWORD_WRONG) {
            Toast.makeText(getApplicationContext(), R.string.password_wrong, Toast.LENGTH_LONG).show();
            clearUserData();
            doLogout();
        } else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_USERNAME_WRONG) {
            Toast.makeText(getApplicationContext(), R.string.username_wrong, Toast.LENGTH_LONG).show();
            clearUserData();
            doLogout();
        } else if (userCheck == AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE) {
            Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG).show();
        } else {
            result = true;
        }

        return result;
    }

    private void setupItemContextMenu() {
        try {
            // Skipped while a menu is already showing, so repeated long presses do not stack
            // dialogs.
            if (itemContextMenu == null || !itemContextMenu.isShowing()) {
                refreshListDropMenu();
                BookDetail bookDetail = listView.getItemAt(selectedBookIndex);

                if (bookDetail != null) {
                    // A downloaded book loses "download" and keeps "download new version" only
                    // with a newer revision. A book not on the device loses "read" and "new
                    // version". For example, a not-downloaded book shows download, share, delete,
                    // info and move to top.
                    if (bookDetail.isDownloaded()) {
                        dropMenuItems.remove(DropMenu.DOWNLOAD_BOOK);

                        // if book has new revision --> show menu Download new version
                        if (!bookDetail.hasNewRevision()) {
                            dropMenuItems.remove(DropMenu.DOWNLOAD_NEW_VERSION);
                        }
                    } else {
                        dropMenuItems.remove(DropMenu.READ_BOOK);
                        dropMenuItems.remove(DropMenu.DOWNLOAD_NEW_VERSION);
                    }

                    // A local menuView shadows the popup field of the same name; it holds only
                    // this dialog's layout.
                    View menuView = LayoutInflater.from(this).inflate(R.layout.popup_booklist_item, null);

                    // Rows are added in dropMenuItems order, so a row position indexes straight
                    // into dropMenuItems in the click listener.
                    ArrayAdapter<String> optionAdapter = new ArrayAdapter<>(this, R.layout.layout_menu_item);

                    // item
                    for (int i = 0; i < dropMenuItems.size(); i++) {
                        DropMenu drop = dropMenuItems.get(i);
                        String menuItem = convertToDropMenuItem(drop);
                        optionAdapter.add(menuItem);
                    }

                    ListView lstOptions = (ListView) menuView.findViewById(R.id.lstMenuOptions);
                    lstOptions.setAdapter(optionAdapter);
                    lstOptions.setOnItemClickListener(getMenuItemClickListener());

                    // create a new dialog and display it
                    itemContextMenu = new Dialog(this, R.style.TransparentDialog);
                    itemContextMenu.setContentView(menuView);
                    itemContextMenu.setCancelable(true);
                    itemContextMenu.setCanceledOnTouchOutside(true);
                    itemContextMenu.show();
                }

            }
        } catch (Exception e) {

        }
    }

    private AdapterView.OnItemClickListener getMenuItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuItemId, long id) {
                itemContextMenu.dismiss();

                // The menu row position picks the action from dropMenuItems, and selectedBookIndex
                // picks the book from listView.
                if (selectedBookIndex != -1) {
                    selectedBookCaching = null;
                    // handle menu item
                    BookDetail epub = listView.getItemAt(selectedBookIndex);
                    DropMenu drop = dropMenuItems.get(menuItemId);
                    if (drop == DropMenu.DOWNLOAD_BOOK) {

                        // A book that cannot be downloaded gets the expired-book message instead
                        // of a download.
                        if (epub.canDownload()) {
                            selectBook(epub);
                        } else {
                            showMessage(getResources().getString(R.string.alert_expired_book_text));
                        }
                    } else if (drop == DropMenu.READ_BOOK) {
                        selectBook(epub);
                    } else if (drop == DropMenu.DOWNLOAD_NEW_VERSION) {
                        downloadNewVersion(epub, false);
                    } else if (drop == DropMenu.SHARE) {
                        showSharingMenu(epub);
                    } else if (drop == DropMenu.DELETE_BOOK) {
                        deleteBook(epub);
                    } else if (drop == DropMenu.SHOW_BOOK_INFO) {
                        showBookInfo(epub);
                    } else if (drop == DropMenu.MOVE_TO_TOP) {
                        moveBookToTop(epub);
                    }
                }
            }
        };
    }

    /**
     * OK deletes the extracted book folder and the .epub file, marks the book not downloaded and
     * calls selectBook, which then downloads the new revision. Cancel opens the current copy only
     * when continueOnCancel is true: true from a tap, false from the context menu.
     */
    private void downloadNewVersion(final BookDetail epub, final boolean continueOnCancel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(BookLibraryNewActivity.this);
        alert.setTitle(getResources().getString(R.string.alert_title_update_newrevision));
        alert.setMessage(getResources().getString(R.string.alert_update_newrevision_message));
        alert.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (continueOnCancel) {
                    selectBook(epub);
                }
            }
        });
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // delete epub data and epub file
                Common.doDeleteData(Common.getEpubIdFolderPath(epub.getId()));
                String filePath = Common.getRootPath() + epub.getId() + ".epub";
                Common.doDeleteData(filePath);

                epub.setDownloaded(false);
                selectBook(epub);
            }
        });
        alert.create().show();
    }

    private void showSharingMenu(final BookDetail epub) {
        // Skipped while a share dialog is already open; all three buttons share one listener built
        // for this book.
        if (sharingMenu == null || !sharingMenu.isShowing()) {
            View shareMenuView = LayoutInflater.from(BookLibraryNewActivity.this).inflate(R.layout.popup_booklist_share, null);
            ImageButton btnShareFb = (ImageButton) shareMenuView.findViewById(R.id.menuShareFB);
            ImageButton btnShareTwitter = (ImageButton) shareMenuView.findViewById(R.id.menuShareTwitter);
            ImageButton btnShareGPlus = (ImageButton) shareMenuView.findViewById(R.id.menuShareGPlus);

            btnShareFb.setOnClickListener(getShareMenuClickListener(epub));
            btnShareTwitter.setOnClickListener(getShareMenuClickListener(epub));
            btnShareGPlus.setOnClickListener(getShareMenuClickListener(epub));

            sharingMenu = new Dialog(BookLibraryNewActivity.this, R.style.TransparentDialog);
            sharingMenu.setContentView(shareMenuView);
            sharingMenu.setCancelable(true);
            sharingMenu.setCanceledOnTouchOutside(true);
            sharingMenu.show();
        }
    }

    private View.OnClickListener getShareMenuClickListener(final BookDetail epub) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle click
                sharingMenu.dismiss();

                switch (v.getId()) {
                    case R.id.menuShareFB:
                        shareSocialNetwork(epub, ShareFacebookActivity.class);
                        break;
                    case R.id.menuShareTwitter:
                        shareSocialNetwork(epub, ShareTwitterAcitvity.class);
                        break;
                    case R.id.menuShareGPlus:
                        // Building or starting the Google+ share intent can throw when that
                        // service is unavailable, which is reported with a toast. Request code 0
                        // routes its result to the default branch of onActivityResult.
                        try {
                            final Intent shareIntent = new PlusShare.Builder(BookLibraryNewActivity.this)
                                    .setType("text/plain")
                                    .setContentUrl(Uri.parse(epub.getShareUrl()))
                                    .getIntent();
                            startActivityForResult(shareIntent, 0);
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.share_error_google_plus_not_available, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The share activity gets the book id and an empty "sharedtext" extra, and the full book
     * through BookManager's selected epub.
     */
    private void shareSocialNetwork(BookDetail epub, Class<?> cls) {
        BookManager.getInstance().setSelectEpub(epub);
        Intent intent = new Intent(this, cls);

        intent.putExtra("epubId", epub.getId());
        intent.putExtra("sharedtext", "");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * On confirmation the book is removed from the visible list at once, and the empty panel is
     * shown if nothing remains. Server removal and cleanup then run through executeDeleteEpub.
     */
    private void deleteBook(final BookDetail epub) {
        // create a new dialog and display it
        final Dialog deleteDialog = new Dialog(BookLibraryNewActivity.this, R.style.TransparentDialog);
        View dialogView = LayoutInflater.from(BookLibraryNewActivity.this).inflate(R.layout.layout_confirm_dialog, null);

        deleteDialog.setContentView(dialogView);
        deleteDialog.setCanceledOnTouchOutside(true);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        Button btnYes = (Button) dialogView.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialogView.findViewById(R.id.btnNo);

        tvTitle.setText(getResources().getString(R.string.alert_mess_delete_epub));
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle delete
                deleteDialog.dismiss();
                String epubId = epub.getId();
                // getItems returns the list the overridden MyListView holds, so this removal edits
                // that list in place before setItems redraws it. Only the first matching id is
                // removed.
                List<BookDetail> list = listView.getItems();
                for (BookDetail item : list) {
                    if (item.getId().equals(epubId)) {
                        list.remove(item);
                        break;
                    }
                }
                listView.setItems(list);
                if (list.size() == 0) {
                    layoutNoBook.setVisibility(View.VISIBLE);
                }

                executeDeleteEpub(epubId, epub.getCurrentRevision());
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();
    }

    /**
     * Invoker runs operate, shows getDescription as the waiting text, then passes the result to
     * updateUI. Notes and highlights are removed first because that step reads the book file, and
     * cleanCachedIfRemoveEpub runs after it. A failed server removal or no connection records the
     * id with BookUtil.saveDeletedEpub.
     */
    private void executeDeleteEpub(final String epubId, final String epubRevision) {
        Invoker.invoke(new Task<Void, Void>() {
            @Override
            public Void operate(Void... params) throws Exception {
                boolean needSyncMetadata = deleteAllNotesAndHighlights(epubId, epubRevision);
                boolean result;

                boolean hasInternet = Common.checkInternetConnection(BookLibraryNewActivity.this);
                if (hasInternet) {
                    result = bookBought.doRemoveBook(epubId);
                    if (!result) {
                        BookUtil.saveDeletedEpub(epubId, true);
                    }

                    // Metadata is synced only when notes or highlights were actually deleted and a
                    // connection exists.
                    if (needSyncMetadata) {
                        BookMetadataManager.getInstance(BookLibraryNewActivity.this).syncMetadata();
                    }
                } else {
                    // save epub id locally for later synchronization with server
                    BookUtil.saveDeletedEpub(epubId, true);
                }

                Common.cleanCachedIfRemoveEpub(epubId);
                return null;
            }

            @Override
            public String getDescription() {
                return getResources().getString(R.string.text_pleasewait);
            }

            @Override
            public void updateUI(Void result) {
                // remove from list and refresh
                BookDetail removedItem = null;
                List<BookDetail> list = listView.getItems();
                for (BookDetail item : list) {
                    if (item.getId().equals(epubId)) {
                        list.remove(item);
                        removedItem = item;
                        break;
                    }
                }
                // The list is reloaded from the server so the screen matches the account after the
                // removal.
                refreshBookList(true, searchText.getText().toString(), currentFilterType, false);
                if (removedItem!= null) {
                    KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "Delete ebook: " + removedItem.getName(),
                            getApplication());
                }
            }
        }, BookLibraryNewActivity.this, (Void) null);
    }

    /*
	 * Delete all highlights and annotations
     */
    private boolean deleteAllNotesAndHighlights(final String epubId, String epubRevision) throws Exception {
        // Decrypts the stored .epub with the session key, reads its metadata identifiers and takes
        // the first one containing "urn:uuid:", with that prefix removed. For example,
        // "urn:uuid:1234" becomes "1234". Without such an identifier, a readable file, or on any
        // exception, it returns false.
        boolean result = false;
        try {
            String epubUUID = "";

            String filePath = Common.getRootPath() + epubId + ".epub";
            InputStream inputStream = Common.decryptBook(filePath, SessionInfo.privatekey, epubId, BookLibraryNewActivity.this, true);
            if (inputStream != null) {
                EpubReader epub = new EpubReader();
                Book book = epub.readEpub(inputStream);
                List<Identifier> listIden = book.getMetadata().getIdentifiers();

                for (Identifier i : listIden) {
                    String uuid = i.getValue();
                    if (uuid.contains("urn:uuid:")) {
                        epubUUID = uuid.replace("urn:uuid:", "");
                        break;
                    }
                }

                if (!epubUUID.equalsIgnoreCase("")) {
                    result = BookMetadataManager.getInstance(BookLibraryNewActivity.this).deleteAllNotesAndHighlights(epubUUID, epubRevision);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The dialog gets the whole BookDetail to display.
     */
    private void showBookInfo(BookDetail epub) {
        BookInfoDialog dialog = new BookInfoDialog(BookLibraryNewActivity.this);
        dialog.show(epub);
    }

    /**
     * Maps a menu action to its label; an action without a branch yields an empty label.
     */
    private String convertToDropMenuItem(DropMenu drop) {
        String value = "";
        if (drop == DropMenu.READ_BOOK) {
            value = getString(R.string.dropmenu_readbook);
        } else if (drop == DropMenu.DOWNLOAD_BOOK) {
            value = getString(R.string.dropmenu_downloadbook);
        } else if (drop == DropMenu.DOWNLOAD_NEW_VERSION) {
            value = getString(R.string.dropmenu_download_newversion);
        } else if (drop == DropMenu.DELETE_BOOK) {
            value = getString(R.string.dropmenu_deletebook);
        } else if (drop == DropMenu.SHOW_BOOK_INFO) {
            value = getString(R.string.dropmenu_bookinfo);
        } else if (drop == DropMenu.SHARE) {
            value = getString(R.string.dropmenu_share);
        } else if (drop == DropMenu.MOVE_TO_TOP) {
            value = getString(R.string.library_context_menu_move_to_top);
        }
        return value;
    }

    /**
     * Closes the metadata database, empties the image cache and blanks the stored member id, key
     * and encrypted credentials. Book files and book data folders are deleted on a background
     * thread, so they may still exist briefly after login opens.
     */
    private void clearUserData() {
        // clean user data
        BookMetadataManager.getInstance(this).closeDatabase();
        getImageLoader().resetCache();
        Common.savePreferences(BookLibraryNewActivity.this, "member_id", "");
        Common.savePreferences(BookLibraryNewActivity.this, "private_key", "");
        Common.savePreferences(BookLibraryNewActivity.this, "encrypted_username", "");
        Common.savePreferences(BookLibraryNewActivity.this, "encrypted_password", "");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Common.doDeleteData(Common.getRootPath());
                Common.doDeleteData(Common.getBookDataPath());
            }
        }).start();
    }

    /**
     * Created on first use and reused, so thumbnails share one loader and cache; clearUserData
     * resets that cache.
     */
    public IImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new SuperImageLoader(BookLibraryNewActivity.this);
        }
        return imageLoader;
    }

    /**
     * finish() after starting login removes the library from the back stack.
     */
    private void doLogout() {
        Intent deregister = new Intent(this, LoginActivity.class);
        startActivity(deregister);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Returns false when Play Services is missing. A resolvable problem shows the platform's error
     * dialog with PLAY_SERVICES_RESOLUTION_REQUEST; otherwise a toast is shown.
     */
    private boolean checkPlayServices() {
        boolean result = true;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(BookLibraryNewActivity.this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(this, R.string.google_service_not_available_error, Toast.LENGTH_LONG).show();
            }
            result = false;
        }
        return result;
    }

    /*
     * Show the small icon for book status
     */
    private void setImageStateIconGrid(BookDetail epub, android.widget.ImageView iconState) {
        // Precedence: not downloaded, then new revision, then lent or borrowed, rented, given. A
        // book matching none of these keeps its space with an invisible icon.
        if (epub != null) {
            iconState.setVisibility(View.VISIBLE);

            if (!epub.isDownloaded()) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.not_downloaded_icon));
            } else if (epub.hasNewRevision()) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.new_update_icon));
            } else if (epub.getBookState() == BookDetail.BookState.BOOK_LENT || epub.getBookState() == BookDetail.BookState.BOOK_BORROW) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.borrow_icon));
            } else if (epub.getBookState() == BookDetail.BookState.BOOK_RENT) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.rent_icon));
            } else if (epub.getBookState() == BookDetail.BookState.BOOK_GIVEN) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.gift_icon));
            } else {
                iconState.setVisibility(View.INVISIBLE);
            }
        }
    }

    /*
     * Show the small icon for book status
     */
    private void setImageStateIconList(BookDetail epub, android.widget.ImageView iconState) {
        // Same precedence as the grid version, using the list's icon set; a null view is ignored.
        if (epub != null && iconState != null) {
            iconState.setVisibility(View.VISIBLE);

            if (!epub.isDownloaded()) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.icon_download));
            } else if (epub.hasNewRevision()) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.icon_update));
            } else if (epub.getBookState() == BookDetail.BookState.BOOK_LENT || epub.getBookState() == BookDetail.BookState.BOOK_BORROW) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.icon_borrow));
            } else if (epub.getBookState() == BookDetail.BookState.BOOK_RENT) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.icon_rent));
            } else if (epub.getBookState() == BookDetail.BookState.BOOK_GIVEN) {
                iconState.setImageDrawable(getResources().getDrawable(R.drawable.icon_gift));
            } else {
                iconState.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the search panel only when it is hidden, and focuses the field with the keyboard
     * shown.
     */
    public void searchClick(View v) {
        LinearLayout headerSearchPanel = (LinearLayout) findViewById(R.id.headerSearchPanel);
        if (headerSearchPanel.getVisibility() != View.VISIBLE) {
            headerSearchPanel.setVisibility(View.VISIBLE);
            searchText.requestFocus();
            showKeyboard(searchText);
        }
    }

    public void onCancelSearch(View v) {
        // Clearing the text already fires afterTextChanged; the explicit refresh below still runs
        // with an empty term.
        searchText.setText("");
        LinearLayout headerSearchPanel = (LinearLayout) findViewById(R.id.headerSearchPanel);
        headerSearchPanel.setVisibility(View.GONE);
        refreshBookList(false, searchText.getText().toString(), currentFilterType, false);
        hideKeyboard(searchText);
    }
}
