/*
 * Shows the signed-in user's e-books as a list or a grid, with search, four sort orders, a
 * per-book context menu and a settings popup for account info, coupon entry, list sync and device
 * deregistration. onCreate builds the views and the list. loadBooks then fetches books (from the
 * server when reload is true, otherwise offline), drops those queued for deletion, filters them by
 * the search term and sorts them on a worker thread, and posts the result to the list on the UI
 * thread. While the ebookLoading flag is set, a further loadBooks call skips the load. Tapping a
 * book goes through selectBook, which either opens RenderActivity or starts a BookManager download
 * whose progress comes back to downloadBookListener. Deletions the server did not accept are kept
 * in a local file and retried on the next reloading load.
 */
package com.sytarix.komo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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
import com.sytarix.model.APIResultObj;
import com.sytarix.model.AccountInfo;
import com.sytarix.model.AccountInfoResult;
import com.sytarix.model.Coupon;
import com.sytarix.model.CouponResult;
import com.sytarix.model.DeRegister;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.UserHistory;
import com.sytarix.util.BookInfoDialog;
import com.sytarix.util.Common;
import com.sytarix.util.GATracker;
import com.sytarix.util.MyListView;
import com.sytarix.util.PNCSQLiteHelper;
import com.sytarix.util.social.GooglePlusKit;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.siegmann.epublib.domain.Identifier;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * Needs a logged-in session. When SessionInfo.isLoggedIn is false, onCreate builds no views, and
 * onResume calls checkLogin instead of touching them.
 */
public class BookLibraryActivity extends BaseActivity {
    /**
     * Sort order in effect, which also decides how list rows show group headers in setupItem. It
     * is restored from the saved history in onCreate and onResume, and every loadBooks call
     * overwrites it, even one that is then skipped.
     */
    private FilterType currentFilterType = FilterType.Title;

    /**
     * Position of the last long-pressed row, which the context menu reads. It starts at -1, and
     * the menu click handler does nothing while it is -1.
     */
    private int selectedBookIndex = -1;
    /**
     * Set at the end of a logged-in onCreate, and onResume reloads only when it is true. Because
     * onCreate sets it before the first onResume runs, that first onResume also schedules an
     * offline reload 100 ms later.
     */
    private boolean creatorLoaded = false;
    /**
     * Options of the context menu being shown, in display order. refreshListDropMenu refills it
     * with all six, and setupItemContextMenu removes those that do not apply, so a clicked row
     * position indexes straight back into this list.
     */
    private List<DropMenu> dropMenuItems = new ArrayList<DropMenu>();

    private MyListView<BookDetail> listView;
    private EditText searchText;
    private ImageView imgClearSearch;
    private Button btnSortName, btnSortAuthor, btnSortCategory, btnSortNewest;
    private ToggleButton tbtnViewType;
    private Button btnSyncBookList;
    private SwipeRefreshLayout swipeRefresh;

    private IImageLoader imageLoader;
    private Dialog itemContextMenu;
    private PopupWindow popUpSetting;
    private View accountInfoView;
    private BookBought bookBought;
    private Dialog popupWindow;
    private TextView txtCoupon;
    private Button btnInputCoupon;
    /**
     * Written on the loader thread inside loadBooks and read on the UI thread by the search box
     * watcher and clearSearch.
     */
    private List<BookDetail> mBookList;
    /**
     * Persisted view state: last_library_filter_mode holds a FilterType ordinal, and
     * last_library_view_mode holds 0 for list mode and 1 for grid mode.
     */
    private UserHistory userViewInfo;

    /**
     * Guards loadBooks. compareAndSet lets a call start only while this is false, and the loader
     * thread clears it as its last step.
     */
    private final AtomicBoolean ebookLoading = new AtomicBoolean(false);
    /**
     * Under this request code, a RESULT_OK in onActivityResult starts a server sync of the book
     * list.
     */
    static final private int REQUEST_CODE_BUYBOOK = 9001;

    private Dialog sharingMenu;

    private LinearLayout sortHolder;
    private LinearLayout contentHolder;
    /** Constants **/
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so other screens can read it. selectBook fills it from
     * RenderActivity.loadBookStatus, and item clicks and context menu clicks reset it to null
     * first.
     */
    public static BookCaching selectedBookCaching = null;
    /**
     * Static request flag, read and cleared in onResume. When it is set, the next resume does a
     * server reload plus a metadata sync instead of an offline reload.
     */
    public static boolean needRefreshBookList = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (!SessionInfo.isLoggedIn(this)) {
            checkLogin(1);
        } else {
            userViewInfo = new UserHistory();
            userViewInfo.loadUserHistory();
            try {
                // An ordinal outside FilterType's range throws ArrayIndexOutOfBoundsException, and
                // the catch then falls back to Newest.
                currentFilterType = FilterType.values()[userViewInfo.last_library_filter_mode];
            } catch ( Exception e ) {
                currentFilterType = FilterType.Newest;
            }
            if (creatorLoaded) {
                if ( needRefreshBookList ) {
                    // The flag is cleared before scheduling, so a second resume does not repeat
                    // the server reload.
                    needRefreshBookList = false;
                    // The refresh indicator stays on until executeSyncMetadata finishes and turns
                    // it off.
                    swipeRefresh.setRefreshing(true);
                    // The search text is captured now, so the delayed load uses what was in the
                    // box when the activity resumed.
                    final String searchTxt = searchText.getText().toString();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadBooks(true, searchTxt, currentFilterType, true);
                            executeSyncMetadata();
                        }
                    }, 500);
                } else {
                    final String searchTxt = searchText.getText().toString();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An offline reload with startApp false re-reads local books, for
                            // example to pick up downloads or reading times that changed while
                            // another screen was shown.
                            loadBooks(false, searchTxt, currentFilterType, false);
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup sits inside this check, so a logged-out onCreate leaves every view field
        // null.
        if (SessionInfo.isLoggedIn(this)) {
            userViewInfo = new UserHistory();
            userViewInfo.loadUserHistory();
            try {
                // Same restore as in onResume: an out-of-range ordinal lands in the catch and
                // selects Newest.
                currentFilterType = FilterType.values()[userViewInfo.last_library_filter_mode];
            } catch ( Exception e ) {
                currentFilterType = FilterType.Newest;
            }
            setContentView(R.layout.activity_bookstore);

            AppManager.getInstance().setUpSocial(getApplicationContext());

            // The metadata database is opened here, and clearUserData closes it again on logout.
            BookMetadataManager.getInstance(this).openDatabase(this);

            // Fills dropMenuItems with every option once, so the list is never empty before the
            // first long press.
            refreshListDropMenu();
            // Used by loadBooks and executeDeleteEpub to ask the server to remove a book for this
            // member.
            bookBought = new BookBought(SessionInfo.memberid);
            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
            // Pull-to-refresh goes through syncBookList, which checks the account status before
            // reloading from the server. The text is captured at pull time and used after the 500
            // ms delay.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    final String txt = searchText.getText().toString();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncBookList(txt);
                        }
                    }, 500);
                }
            });
            swipeRefresh.setColorScheme(R.color.color_tab_title, R.color.color_tab_title, R.color.color_tab_title,
                    R.color.color_tab_title);
            btnSortName = (Button) findViewById(R.id.btnTieuDe);
            btnSortName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sort buttons keep the current search term and reload offline (reload
                    // false), so changing the order costs no network call.
                    loadBooks(false, searchText.getText().toString(), FilterType.Title, false);
                }
            });

            btnSortNewest = (Button) findViewById(R.id.btnNewest);
            btnSortNewest.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadBooks(false, searchText.getText().toString(), FilterType.Newest, false);
                }
            });

            btnSortAuthor = (Button) findViewById(R.id.btnTacGia);
            btnSortAuthor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadBooks(false, searchText.getText().toString(), FilterType.Author, false);
                }
            });

            btnSortCategory = (Button) findViewById(R.id.btnDanhMuc);
            btnSortCategory.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadBooks(false, searchText.getText().toString(), FilterType.Category, false);
                }
            });

            sortHolder = (LinearLayout) findViewById(R.id.sortLayout);
            searchText = (EditText) findViewById(R.id.searchText);
            imgClearSearch = (ImageView) findViewById(R.id.imgClearSearchBook);

            searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // The Search action, the IME_NULL action or an Enter key event all run
                    // searchBook. Returning true marks the event as handled.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL
                            || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        searchBook(view);
                        return true;
                    }
                    return false;
                }
            });
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Non-empty text only shows the clear icon, and filtering waits for
                    // searchBook. Emptying the box puts back the full sorted mBookList without a
                    // new load.
                    if (searchText.getText().length() > 0) {
                        imgClearSearch.setVisibility(View.VISIBLE);
                    } else {
                        imgClearSearch.setVisibility(View.GONE);
                        if (mBookList != null)
                            listView.setItems(mBookList);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // Both indicators stay on until the first load: its UI runnable calls dismissSpinner,
            // and executeSyncMetadata turns off the refresh indicator.
            showSpinner();
            swipeRefresh.setRefreshing(true);

            tbtnViewType = (ToggleButton) findViewById(R.id.tbtnViewType);
            tbtnViewType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isShowList) {
                    // Checked means list mode, saved as view mode 0, with the sort buttons shown.
                    // Unchecked means grid mode, saved as 1, with the sort buttons hidden.
                    if (isShowList) {
                        sortHolder.setVisibility(View.VISIBLE);
                        listView.showList();
                        userViewInfo.last_library_view_mode = 0;
                        userViewInfo.cacheUserHistory();
                    } else {
                        sortHolder.setVisibility(View.GONE);
                        listView.showGrid();
                        userViewInfo.last_library_view_mode = 1;
                        userViewInfo.cacheUserHistory();
                    }
                }
            });

            final ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same button both opens and closes the settings popup. Focus is set after
                    // showing so the popup can receive touches, and update applies that change.
                    if (popUpSetting.isShowing()) {
                        popUpSetting.dismiss();
                    } else {
                        popUpSetting.showAsDropDown(btnSetting);
                        popUpSetting.setFocusable(true);
                        popUpSetting.update();
                    }
                }
            });

            // setupBookList must come after sortHolder and tbtnViewType are looked up, because it
            // uses them to restore grid mode. It must also come before loadBooks, whose result is
            // posted into listView.
            setupBookList();
            // With startApp true, BookManager.getListBooks receives startApp. Once its result is
            // shown, another load with the same arguments but startApp false is posted 100 ms
            // later.
            loadBooks(true, searchText.getText().toString(), currentFilterType, true);
            executeSyncMetadata();
            setupSettingMenu();
            contentHolder = (LinearLayout) findViewById(R.id.base_activity_relative_centerView);
            // listView is built in code rather than from the layout, so it is attached here,
            // filling the center holder.
            contentHolder.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            KOMOApplication.sendViewTrack("com.sytarix.komo.BookLibraryActivity", getApplication());
            if (checkPlayServices() && !SessionInfo.memberid.equals("")) {
            }
            // Marks setup as complete, so onResume may now reload.
            creatorLoaded = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setupItemContextMenu() {
        try {
            // Returns early while a menu is already open, so a repeated long press does not stack
            // dialogs.
            if (itemContextMenu != null && itemContextMenu.isShowing())
                return;

            // The list is rebuilt in full first, because the removals below change it per book.
            // For example, a downloaded book with no new revision ends up with Read, Share, Delete
            // and Book info, and a book not yet downloaded with Download, Share, Delete and Book
            // info.
            refreshListDropMenu();
            BookDetail bookDetail = listView.getItemAt(selectedBookIndex);
            if (bookDetail == null)
                return;
            if (bookDetail.isDownloaded()) {
                dropMenuItems.remove(DropMenu.DOWNLOAD_BOOK);
                if (!bookDetail.hasNewRevision()) {
                    dropMenuItems.remove(DropMenu.DOWNLOAD_NEWVERSION);
                }
            } else {
                dropMenuItems.remove(DropMenu.READ_BOOK);
                dropMenuItems.remove(DropMenu.DOWNLOAD_NEWVERSION);
            }
            View menuView = LayoutInflater.from(BookLibraryActivity.this).inflate(R.layout.popup_booklist_item, null);
            ArrayAdapter<String> optionAdapter = new ArrayAdapter<String>(BookLibraryActivity.this,
                    R.layout.layout_menu_item);
            // Rows are added in dropMenuItems order, so a row position maps back to its DropMenu
            // in the click listener.
            for (int i = 0; i < dropMenuItems.size(); i++) {
                DropMenu drop = dropMenuItems.get(i);
                String menuItem = convertToDropMenuItem(drop);
                optionAdapter.add(menuItem);
            }
            ListView lstOptions = (ListView) menuView.findViewById(R.id.lstMenuOptions);
            lstOptions.setAdapter(optionAdapter);
            lstOptions.setOnItemClickListener(getMenuItemClickListener());
            // A new dialog is built on each long press. It can be cancelled with back or an
            // outside touch.
            itemContextMenu = new Dialog(BookLibraryActivity.this, R.style.TransparentDialog);
            itemContextMenu.setContentView(menuView);
            itemContextMenu.setCancelable(true);
            itemContextMenu.setCanceledOnTouchOutside(true);
            itemContextMenu.show();
        } catch ( Exception e ) {
        }
    }

    private AdapterView.OnItemClickListener getMenuItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuItemId, long id) {
                // The menu is dismissed before acting, because several actions open their own
                // dialog or screen.
                itemContextMenu.dismiss();
                if (selectedBookIndex == -1)
                    return;

                selectedBookCaching = null;
                BookDetail epub = listView.getItemAt(selectedBookIndex);
                // menuItemId is the row position, which indexes dropMenuItems because the adapter
                // was filled in that order.
                DropMenu drop = dropMenuItems.get(menuItemId);
                if (drop == DropMenu.DOWNLOAD_BOOK) {
                    // Expiry is checked here only for Download. Read goes straight to selectBook,
                    // which checks expiry on its worker thread for downloaded books.
                    if (epub.isExpired()) {
                        showMessage(getResources().getString(R.string.alert_expired_book_text));
                    } else {
                        selectBook(epub);
                    }
                } else if (drop == DropMenu.READ_BOOK) {
                    selectBook(epub);
                } else if (drop == DropMenu.DOWNLOAD_NEWVERSION) {
                    // continueOnCancel is false, so cancelling the update prompt from this menu
                    // does nothing, unlike a plain tap on the row.
                    downloadNewVersion(epub, false);
                } else if (drop == DropMenu.SHARE) {
                    showSharingMenu(epub);
                } else if (drop == DropMenu.DELETE_BOOK) {
                    deleteBook(epub);
                } else if (drop == DropMenu.SHOW_BOOK_INFO) {
                    showBookInfo(epub);
                }
            }
        };
    }

    private void showSharingMenu(final BookDetail epub) {
        // A new share dialog is built only when none is showing. All three buttons get the same
        // kind of listener, which tells them apart by view id.
        if (sharingMenu == null || !sharingMenu.isShowing()) {
            View shareMenuView = LayoutInflater.from(BookLibraryActivity.this)
                    .inflate(R.layout.popup_booklist_share, null);
            ImageButton btnShareFb = (ImageButton) shareMenuView.findViewById(R.id.menuShareFB);
            ImageButton btnShareTwitter = (ImageButton) shareMenuView.findViewById(R.id.menuShareTwitter);
            ImageButton btnShareGPlus = (ImageButton) shareMenuView.findViewById(R.id.menuShareGPlus);
            btnShareFb.setOnClickListener(getShareMenuClickListener(epub));
            btnShareTwitter.setOnClickListener(getShareMenuClickListener(epub));
            btnShareGPlus.setOnClickListener(getShareMenuClickListener(epub));
            sharingMenu = new Dialog(BookLibraryActivity.this, R.style.TransparentDialog);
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
                // The share dialog closes first, whichever button was pressed.
                sharingMenu.dismiss();
                switch ( v.getId() ) {
                    case R.id.menuShareFB:
                        shareSocialNetwork(epub, ShareFacebookActivity.class);
                        break;
                    case R.id.menuShareTwitter:
                        shareSocialNetwork(epub, ShareTwitterAcitvity.class);
                        break;
                    case R.id.menuShareGPlus:
                        // Any exception while building or launching the share intent ends in the
                        // not-available toast rather than an error.
                        try {
                            // Launch the Google+ share dialog
                            Intent shareIntent = new PlusShare.Builder(BookLibraryActivity.this)
                                    .setType("text/plain")
                                    .setContentUrl(Uri.parse(epub.getShareUrl())).getIntent();
                            // Request code 0 differs from REQUEST_CODE_BUYBOOK, so
                            // onActivityResult passes this result on to GooglePlusKit.
                            startActivityForResult(shareIntent, 0);
                        } catch ( Exception e ) {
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

    private void setupSettingMenu() {
        // PopUp menu - 160 dps width
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // 160 dp is converted to pixels with the display density. At density 2.0, for example, the
        // popup is 320 px wide.
        int popUpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, outMetrics);

        View settingView = LayoutInflater.from(BookLibraryActivity.this).inflate(R.layout.popup_booklist_setting, null);
        popUpSetting = new PopupWindow(settingView, popUpWidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background drawable is set so that touches outside can close the popup, together with
        // setOutsideTouchable. The empty BitmapDrawable draws nothing.
        popUpSetting.setBackgroundDrawable(new BitmapDrawable());
        popUpSetting.setOutsideTouchable(true);

        // region Account Info
        accountInfoView = settingView.findViewById(R.id.layoutAccountInfo);
        Button btnAccountInfo = (Button) settingView.findViewById(R.id.btnAccountInfo);
        btnAccountInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the panel is hidden, refreshUserInfo fetches the account and shows the
                // panel once the result arrives. When it is visible, the panel is simply hidden.
                if (accountInfoView.getVisibility() == View.GONE) {
                    refreshUserInfo();
                } else {
                    accountInfoView.setVisibility(View.GONE);
                }
            }
        });
        // endregion

        // region Sync metadata & get book list again
        btnSyncBookList = (Button) settingView.findViewById(R.id.btnSyncBookList);
        btnSyncBookList.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshBookList(v);
            }
        });
        // endregion

        // region Input coupon
        View vCoupon = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.fragment_setting_input_coupon, null);
        Button btnCpOK = (Button) vCoupon.findViewById(R.id.btnCoupon_OK);
        Button btnCpCancel = (Button) vCoupon.findViewById(R.id.btnCoupon_Cancel);
        txtCoupon = (TextView) vCoupon.findViewById(R.id.txtCoupon);
        btnInputCoupon = (Button) settingView.findViewById(R.id.btnCoupon);
        // The coupon dialog is built once here and reused on every open. Back cancels it, but an
        // outside touch does not.
        popupWindow = new Dialog(BookLibraryActivity.this, R.style.TransparentDialog);
        popupWindow.setContentView(vCoupon);
        popupWindow.setCancelable(true);
        popupWindow.setCanceledOnTouchOutside(false);

        btnCpCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing())
                    popupWindow.dismiss();

                // After closing, the keyboard is forced hidden and the search box loses focus, so
                // the keyboard does not pop back up over the list.
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                searchText.clearFocus();
                txtCoupon.setText("");
            }
        });
        btnCpOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string. A code made of spaces is still
                // submitted.
                if (!txtCoupon.getText().toString().matches("")) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    searchText.clearFocus();
                    // The code is read before the field is cleared. registerCouponCode clears it
                    // after success or on a bad account status.
                    registerCouponCode(txtCoupon.getText().toString());
                }
            }
        });
        btnInputCoupon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings popup is closed first, so the coupon dialog is not shown on top of
                // it.
                popUpSetting.dismiss();
                popupWindow.show();
                txtCoupon.requestFocus();
            }
        });
        // endregion

        // region Unregister device
        Button btnUnregisterDevice = (Button) settingView.findViewById(R.id.btnUnregister);
        btnUnregisterDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpSetting.dismiss();
                // Deregistering needs the server, so without a connection only a toast is shown
                // and nothing is cleared.
                if (!Common.checkInternetConnection(BookLibraryActivity.this)) {
                    Toast.makeText(BookLibraryActivity.this,
                            getResources().getString(R.string.toast_logout_without_internet), Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Invoker.invoke(new Task<Void, APIResultObj>() {
                    public APIResultObj operate(Void... args) throws Exception {
                        // The server call is keyed by member id and the device id held by
                        // MainActivity.
                        DeRegister deRegister = new DeRegister(SessionInfo.memberid, MainActivity.device_id);
                        APIResultObj result = deRegister.doDeRegister();
                        // Local data is wiped in operate, before updateUI runs, and only when the
                        // server answered error code "0".
                        if ("0".equals(result.error_code))
                            clearUserData();
                        return result;
                    }

                    public String getDescription() {
                        return getResources().getString(R.string.loggingout_mess);
                    }

                    public void updateUI(APIResultObj result) {
                        // The generic failure text is shown unless the server sent a non-empty
                        // message. On success, the activity logs out after the toast is queued.
                        String error_message = getResources().getString(R.string.logout_failed);
                        if ("0".equals(result.error_code)) {
                            error_message = getResources().getString(R.string.logout_succ);
                            doLogout();
                        } else {
                            if (!result.error_message.equals("")) {
                                error_message = result.error_message;
                            }
                        }
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                }, BookLibraryActivity.this, new Void[]{null});
            }
        });
        // endregion
    }

    private void clearUserData() {
        // The database is closed and the image cache reset before the stored credentials are
        // blanked, so nothing keeps using the old account's data.
        BookMetadataManager.getInstance(this).closeDatabase();
        getImageLoader().resetCache();

        // region Clear user data
        Common.savePreferences(this, "member_id", "");
        Common.savePreferences(this, "private_key", "");
        Common.savePreferences(this, "encrypted_username", "");
        Common.savePreferences(this, "encrypted_password", "");
        // endregion
        new Thread(new Runnable() {
            public void run() {
                Common.doDeleteData(Common.getRootPath());
                Common.doDeleteData(Common.getBookDataPath());
            }
        }).start();
    }

    /**
     * Maps each option to its localized label. Any option not listed yields the empty string.
     */
    private String convertToDropMenuItem(DropMenu drop) {
        String value = "";
        if (drop == DropMenu.READ_BOOK) {
            value = getString(R.string.dropmenu_readbook);
        } else if (drop == DropMenu.DOWNLOAD_BOOK) {
            value = getString(R.string.dropmenu_downloadbook);
        } else if (drop == DropMenu.DOWNLOAD_NEWVERSION) {
            value = getString(R.string.dropmenu_download_newversion);
        } else if (drop == DropMenu.DELETE_BOOK) {
            value = getString(R.string.dropmenu_deletebook);
        } else if (drop == DropMenu.SHOW_BOOK_INFO) {
            value = getString(R.string.dropmenu_bookinfo);
        } else if (drop == DropMenu.SHARE) {
            value = getString(R.string.dropmenu_share);
        }
        return value;
    }

    private void registerCouponCode(final String couponCode) {
        Invoker.invoke(new Task<Void, CouponResult>() {
            public CouponResult operate(Void... args) throws Exception {
                CouponResult result = null;
                // The account status is checked before the coupon is sent. When it is not OK, the
                // field is cleared and the status is handled on the UI thread, and the null result
                // makes updateUI do nothing.
                AccountInfoResult userCheck = AccountInfo.isUserStatusOK();
                if (userCheck == AccountInfoResult.ACCOUNT_STATUS_OK) {
                    result = new CouponResult();
                    Coupon cp = new Coupon(couponCode, SessionInfo.memberid);
                    result = cp.apply_coupon();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            txtCoupon.setText("");
                            ValidateAccountOnSync(userCheck);
                        }
                    });
                }
                return result;
            }

            public void updateUI(CouponResult result) {
                if (result != null) {
                    // Error code "0" means the coupon was applied. The dialog shows the added
                    // amount and the new balance.
                    if (result.error_code.equals("0")) {
                        Dialog alertDlg = new Dialog(BookLibraryActivity.this, R.style.TransparentDialog);
                        View dialogView = LayoutInflater.from(BookLibraryActivity.this).inflate(
                                R.layout.layout_account_balance_dialog, null);

                        alertDlg.setContentView(dialogView);
                        alertDlg.setCanceledOnTouchOutside(true);
                        TextView txtTransBalance = (TextView) dialogView.findViewById(R.id.txtTransBalance);
                        TextView txtTotalBalance = (TextView) dialogView.findViewById(R.id.txtTotalBalance);
                        txtTransBalance.setText("Bạn vừa nạp " + result.getTrans_balance() + " xu vào tài khoản.");
                        txtTotalBalance.setText("Số dư hiện tại: " + result.getTotal_balance() + " xu.");
                        alertDlg.show();
                        txtCoupon.setText("");
                        // A click on the sync button runs refreshBookList, so items bought with
                        // the new balance show up.
                        if ( btnSyncBookList != null ) {
                            btnSyncBookList.performClick();
                        }
                    } else {
                        Toast.makeText(BookLibraryActivity.this, result.error_message, Toast.LENGTH_LONG).show();
                        // On failure, the server message is shown and the coupon dialog reopens
                        // through its button, so the user can retype the code.
                        if ( btnInputCoupon != null ) {
                            btnInputCoupon.performClick();
                        }
                    }
                }
            }
        }, BookLibraryActivity.this, new Void[]{null});
    }

    private void refreshUserInfo() {
        Invoker.invoke(new Task<Void, AccountInfo>() {
            public AccountInfo operate(Void... args) throws Exception {
                AccountInfo userInfo = new AccountInfo();
                userInfo.getInfo();
                return userInfo;
            }

            public void updateUI(AccountInfo info) {
                // Every child of the account panel is shown on success and hidden on failure. The
                // lost-connection label is then set on its own, so it is the only visible child
                // when the fetch failed.
                List<View> lstItems = Common.getAllChildren(accountInfoView);
                for (View child : lstItems) {
                    if (info.getSucceed())
                        child.setVisibility(View.VISIBLE);
                    else
                        child.setVisibility(View.GONE);
                }
                TextView txtViewLostConnect = (TextView) accountInfoView.findViewById(R.id.txtViewLostConnect);
                if (info.getSucceed()) {
                    TextView tvName = (TextView) accountInfoView.findViewById(R.id.tvUserFullName);
                    TextView tvEmail = (TextView) accountInfoView.findViewById(R.id.tvUserEmail);
                    TextView tvRegisterDate = (TextView) accountInfoView.findViewById(R.id.tvRegisterDateValue);
                    TextView tvBalance = (TextView) accountInfoView.findViewById(R.id.tvAccountBalanceValue);
                    tvName.setText(info.getFullName());
                    tvEmail.setText(info.getEmail());
                    tvRegisterDate.setText(info.getRegisterDate());
                    tvBalance.setText(info.getBalance());
                    txtViewLostConnect.setVisibility(View.GONE);
                } else {
                    txtViewLostConnect.setVisibility(View.VISIBLE);
                }
                // The panel is made visible in both cases, showing either the account details or
                // the lost-connection text.
                accountInfoView.setVisibility(View.VISIBLE);
            }
        }, BookLibraryActivity.this, new Void[]{null});
    }

    /**
     * The account check may need the network, so it runs on a new thread. loadBooks does its own
     * UI work through runOnUiThread and may be called from here.
     */
    private void syncBookList(final String searchText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccountInfoResult userCheck = AccountInfo.isUserStatusOK();
                if ( userCheck == AccountInfoResult.ACCOUNT_STATUS_OK ) {
                    loadBooks(true, searchText, currentFilterType, false);
                    // executeSyncMetadata turns off the refresh indicator when it finishes, which
                    // ends the pull-to-refresh started by the caller.
                    executeSyncMetadata();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a bad status, the indicator is turned off here instead.
                            // ValidateAccountOnSync then shows the reason and logs out for the
                            // fatal cases.
                            swipeRefresh.setRefreshing(false);
                            ValidateAccountOnSync(userCheck);
                        }
                    });
                }
            }
        }).start();
    }

    private void shareSocialNetwork(BookDetail epub, Class<?> cls) {
        // The share screen receives the book both through the BookManager singleton and as the
        // epubId extra. sharedtext starts out empty.
        BookManager.getInstance().setSelectEpub(epub);

        Intent intent = new Intent(BookLibraryActivity.this, cls);
        intent.putExtra("epubId", epub.getId());
        intent.putExtra("sharedtext", "");
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * continueOnCancel is true when a row tap led here, so cancelling still opens the copy already
     * on disk. It is false from the context menu, where cancelling does nothing.
     */
    private void downloadNewVersion(final BookDetail epub, final boolean continueOnCancel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(BookLibraryActivity.this);
        alert.setTitle(getResources().getString(R.string.alert_title_update_newrevision));
        alert.setMessage(getResources().getString(R.string.alert_update_newrevision_message));
        alert.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (continueOnCancel) {
                    selectBook(epub);
                }
            }
        });
        alert.setPositiveButton("OK", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Both the extracted folder and the "<root><id>.epub" file are removed. Marking
                // the book as not downloaded makes selectBook take its download path, which also
                // checks for internet.
                Common.doDeleteData(Common.getEpubIdFolderPath(epub.getId()));

                String filePath = Common.getRootPath() + epub.getId() + ".epub";
                Common.doDeleteData(filePath);
                epub.setDownloaded(false);
                selectBook(epub);
            }
        });
        alert.create().show();
    }

    private void deleteBook(final BookDetail epub) {
        final Dialog deleteDialog = new Dialog(BookLibraryActivity.this, R.style.TransparentDialog);
        View dialogView = LayoutInflater.from(BookLibraryActivity.this).inflate(R.layout.layout_confirm_dialog, null);
        deleteDialog.setContentView(dialogView);
        deleteDialog.setCanceledOnTouchOutside(true);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        Button btnYes = (Button) dialogView.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialogView.findViewById(R.id.btnNo);
        tvTitle.setText(getResources().getString(R.string.alert_mess_delete_epub));
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // The id and current revision are read before the delete runs. The revision
                // selects which notes and highlights are removed.
                String epubId = epub.getId();
                executeDeleteEpub(epubId, epub.getCurrentRevision());
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        // Showing Alert Message
        deleteDialog.show();
    }

    /**
     * The ".deletedepub" file holds ids that the server has not yet removed, each followed by "#".
     * For example, "a#b#" splits into [a, b], because String.split drops the trailing empty
     * string. A read error or an empty file gives an empty list.
     */
    private ArrayList<String> loadEpubNotDeletedInServer() {
        ArrayList<String> list = new ArrayList<String>();

        try {
            String text = Common.readTextFromFile(".deletedepub");
            if (!text.equalsIgnoreCase("")) {
                String[] values = text.split("#");
                for (int i = 0; i < values.length; i++) {
                    list.add(values[i]);
                }
            }
        } catch ( Exception e ) {
        }
        return list;
    }

    /**
     * Rewrites the whole file (append is false) from the updated list. For example, [a, b] plus c
     * is saved as "a#b#c#". Removing drops only the first match, and adding does not check for an
     * id already present.
     */
    private void saveDeletedEpub(String epubId, boolean isSave) {
        ArrayList<String> list = loadEpubNotDeletedInServer();
        if (!isSave) {
            for (String item : list) {
                if (item.equals(epubId)) {
                    list.remove(item);
                    break;
                }
            }
        } else {
            list.add(epubId);
        }

        boolean append = false;
        String content = "";
        for (String item : list) {
            content += item + "#";
        }
        Common.saveTextToFileInRootPath(".deletedepub", content, append);
    }

    private boolean deleteAllNotesAndHighlights(String epubId, String epubRevision) throws Exception {
        boolean deleted = false;

        try {
            String epubUUID = "", filePath = Common.getRootPath() + epubId + ".epub";
            // The book file is decrypted with the member's private key, and epublib reads its
            // metadata from the resulting stream.
            InputStream inputStream = Common.decryptBook(filePath, SessionInfo.privatekey, epubId,
                    BookLibraryActivity.this, true);
            if (inputStream != null) {
                EpubReader epub = new EpubReader();
                nl.siegmann.epublib.domain.Book book = epub.readEpub(inputStream);
                List<Identifier> listIden = book.getMetadata().getIdentifiers();
                for (Identifier identifier : listIden) {
                    String uuid = identifier.getValue();
                    // The first identifier containing "urn:uuid:" gives the key for notes and
                    // highlights, with that prefix removed. When the stream is null or no such
                    // identifier exists, nothing is deleted and the method returns false.
                    if (uuid.contains("urn:uuid:")) {
                        epubUUID = uuid.replace("urn:uuid:", "");
                        break;
                    }
                }

                if (!epubUUID.equalsIgnoreCase(""))
                    deleted = BookMetadataManager.getInstance(BookLibraryActivity.this).deleteAllNotesAndHighlights(
                            epubUUID, epubRevision);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return deleted;
    }

    private void executeDeleteEpub(final String epubId, final String epubRevision) {
        Invoker.invoke(new Task<Void, Void>() {
            @Override
            public Void operate(Void... args) throws Exception {
                // A true result means local notes were removed, and only then is metadata synced,
                // so the server learns of the removal.
                boolean needSyncMetadata = deleteAllNotesAndHighlights(epubId, epubRevision);

                boolean hasInternet = Common.checkInternetConnection(BookLibraryActivity.this);
                if (hasInternet) {
                    // When the server refuses, or there is no connection, the id is queued in
                    // ".deletedepub", and the next reloading loadBooks retries it.
                    boolean result = bookBought.doRemoveBook(epubId);
                    if (!result) {
                        saveDeletedEpub(epubId, true);
                    }
                    if (needSyncMetadata)
                        BookMetadataManager.getInstance(BookLibraryActivity.this).syncMetadata();
                } else {
                    saveDeletedEpub(epubId, true);
                }
                // Local caches for the book are cleaned in every case, whether or not the server
                // removal succeeded.
                Common.cleanCachedIfRemoveEpub(epubId);
                return null;
            }

            public String getDescription() {
                return getResources().getString(R.string.text_pleasewait);
            }

            @Override
            public void updateUI(Void result) {
                // The book is removed from the list the view holds, then the list is reloaded
                // offline, which also leaves out every id still queued for deletion.
                BookDetail removedItem = null;
                List<BookDetail> list = listView.getItems();
                for (BookDetail item : list) {
                    if (item.getId().equals(epubId)) {
                        list.remove(item);
                        removedItem = item;
                        break;
                    }
                }
                loadBooks(false, searchText.getText().toString(), currentFilterType, false);
                if ( removedItem != null ) {
                    KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "Delete ebook: " + removedItem.getName(), getApplication());
                }
            }
        }, BookLibraryActivity.this, new Void[]{null});
    }

    private void loadBooks(final boolean reload, final String term, final FilterType filterType, final boolean startApp) {
        // Assigned before the guard, so even a skipped call changes the order that the running
        // load and later row setup use.
        currentFilterType = filterType;
        // Only a caller that switches the flag from false to true does the load. Others return at
        // once without loading.
        if (ebookLoading.compareAndSet(false, true)) {
            // The ordinal is saved, so the order survives restarts. For example, Author is saved
            // as 3 with the constants ordered Newest, Title, Category, Author.
            userViewInfo.last_library_filter_mode = currentFilterType.ordinal();
            userViewInfo.cacheUserHistory();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While BookManager is processing a book, the indicator is turned off, the
                    // flag is cleared and the sort-button highlight is left unchanged. The loader
                    // thread below is started either way.
                    if ( BookManager.isProcessingBook() ) {
                        swipeRefresh.setRefreshing(false);
                        ebookLoading.set(false);
                    } else {
                        Resources res = getResources();
                        btnSortName.setBackgroundColor(res.getColor(android.R.color.white));
                        btnSortAuthor.setBackgroundColor(res.getColor(android.R.color.white));
                        btnSortCategory.setBackgroundColor(res.getColor(android.R.color.white));
                        btnSortNewest.setBackgroundColor(res.getColor(android.R.color.white));
                        // All four buttons are reset to white, then the active one is shaded.
                        // Category is the fallback for any other filter.
                        if (filterType == FilterType.Title) {
                            btnSortName.setBackgroundColor(res.getColor(android.R.color.darker_gray));
                        } else if (filterType == FilterType.Author) {
                            btnSortAuthor.setBackgroundColor(res.getColor(android.R.color.darker_gray));
                        } else if (filterType == FilterType.Newest) {
                            btnSortNewest.setBackgroundColor(res.getColor(android.R.color.darker_gray));
                        } else {
                            btnSortCategory.setBackgroundColor(res.getColor(android.R.color.darker_gray));
                        }
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {

                    List<BookDetail> filterList = new ArrayList<BookDetail>();
                    List<BookDetail> epubs = new ArrayList<BookDetail>();
                    List<BookDetail> deletedEpubs = new ArrayList<BookDetail>();
                    // A reload first retries queued server deletions when online, and removes from
                    // the file each id the server now accepts.
                    if (reload) {
                        boolean hasInternet = Common.checkInternetConnection(BookLibraryActivity.this);
                        if (hasInternet) {
                            ArrayList<String> deletedEpubIds = loadEpubNotDeletedInServer();
                            for (String epubId : deletedEpubIds) {
                                boolean result = bookBought.doRemoveBook(epubId);
                                if (result) {
                                    saveDeletedEpub(epubId, false);
                                }
                            }
                        }

                        epubs = BookManager.getListBooks(BookLibraryActivity.this, startApp);
                    } else {
                        epubs = BookManager.getListBookOffline(BookLibraryActivity.this);
                    }
                    // A null list from BookManager is treated as no books, so the steps below work
                    // on an empty list.
                    if (epubs == null) {
                        epubs = new ArrayList<BookDetail>();
                    }

                    BookReadingCache cachedReading = BookReadingCache.readBookReadingCached();
                    // mBookList holds every book but those queued for deletion, sorted as
                    // the shown list, and not narrowed by the search term. It is the list that
                    // clearing the search box or clearSearch puts back without another load.
                    mBookList = new ArrayList<BookDetail>();
                    for (BookDetail epub : epubs) {
                        // The last-read time for each book is copied in from the reading cache by
                        // id, and the Newest sort uses it.
                        for (int j = 0; j < cachedReading.listReading.size(); j++) {
                            if (cachedReading.listReading.get(j).epub_id.equals(epub.getId())) {
                                epub.setLast_read(cachedReading.listReading.get(j).time);
                                break;
                            }
                        }
                        mBookList.add(epub);
                    }

                    // Check list book with deleted list
                    ArrayList<String> deletedEpubIds = loadEpubNotDeletedInServer();
                    // Queued ids are removed from both lists and collected, so their downloaded
                    // files can be deleted after the list is shown.
                    for (String epubId : deletedEpubIds) {
                        for (BookDetail epub : epubs) {
                            if (epubId.equals(epub.getId())) {
                                epubs.remove(epub);
                                mBookList.remove(epub);
                                deletedEpubs.add(epub);
                                break;
                            }
                        }
                    }

                    // Filter search text
                    if (!TextUtils.isEmpty(term)) {
                        String searchString = Common.convertStringVietnamese(term);
                        for (BookDetail epub : epubs) {
                            String title = Common.convertStringVietnamese(epub.getName()).toLowerCase();
                            String author = Common.convertStringVietnamese(epub.getAuthor()).toLowerCase();
                            if (title.contains(searchString.toLowerCase()) || author.contains(searchString.toLowerCase())) {
                                filterList.add(epub);
                            }
                        }
                    } else {
                        filterList.addAll(epubs);
                    }
                    // A Vietnamese collator orders titles, authors and categories by that
                    // language's rules rather than by raw character codes.
                    final Collator collator = Collator.getInstance(new Locale("vi"));

                    try {
                        Comparator<BookDetail> comparator = null;
                        switch ( currentFilterType ) {
                            case Newest:
                                // Most recently read first, then by newer getAvailFrom, then by
                                // name in reverse collator order. For example, with last-read
                                // times 100 for lhs and 200 for rhs, the difference is 100 > 0, so
                                // the result 1 places rhs first.
                                Collections.sort(filterList, comparator = new Comparator<BookDetail>() {
                                    public int compare(final BookDetail lhs, final BookDetail rhs) {
                                        long timeCompare = rhs.getLast_read() - lhs.getLast_read();
                                        int order;
                                        if ( timeCompare > 0 )
                                            order = 1;
                                        else if ( timeCompare < 0 )
                                            order = -1;
                                        else {
                                            timeCompare = rhs.getAvailFrom() - lhs.getAvailFrom();
                                            if ( timeCompare > 0 )
                                                order = 1;
                                            else if ( timeCompare < 0 )
                                                order = -1;
                                            else {
                                                // Books without a name come first.
                                                if ( lhs.getName() == null ) {
                                                    order = rhs.getName() == null ? 0 : -1;
                                                } else if ( rhs.getName() == null ) {
                                                    order = 1;
                                                } else {
                                                    order = collator.compare(rhs.getName().toLowerCase(), lhs.getName().toLowerCase());
                                                }
                                            }
                                        }
                                        return order;
                                    }
                                });
                                break;
                            case Title:
                                // Ascending by lowercased name under the Vietnamese collator, with
                                // books that have no name placed first.
                                comparator = new Comparator<BookDetail>() {
                                    public int compare(final BookDetail b1, final BookDetail b2) {
                                        if ( b1.getName() != null && b2.getName() != null )
                                            return collator.compare(b1.getName().toLowerCase(), b2.getName().toLowerCase());
                                        else // books without a name come first
                                            return b1.getName() == null ? (b2.getName() == null ? 0 : -1) : 1;
                                    }
                                };
                                Collections.sort(filterList, comparator);
                                break;
                            case Author:
                                // Groups by author under the collator, and sorts books with the
                                // same author by name, ignoring case. A book with no author is
                                // placed before the other book.
                                comparator = new Comparator<BookDetail>() {
                                    public int compare(final BookDetail b1, final BookDetail b2) {
                                        if ( b1.getAuthor() == null )
                                            return -1;
                                        if ( b2.getAuthor() == null )
                                            return 1;

                                        if ( b1.getAuthor().equals(b2.getAuthor()) ) {
                                            return b1.getName().compareToIgnoreCase(b2.getName());
                                        } else {
                                            return collator.compare(b1.getAuthor().toLowerCase(), b2.getAuthor().toLowerCase());
                                        }
                                    }
                                };
                                Collections.sort(filterList, comparator);
                                break;
                            case Category:
                                // Same pattern as Author, keyed on category: equal categories fall
                                // back to name order, and a missing category sorts first.
                                comparator = new Comparator<BookDetail>() {
                                    public int compare(final BookDetail b1, final BookDetail b2) {
                                        if ( b1.getCategory() == null )
                                            return -1;
                                        if ( b2.getCategory() == null )
                                            return 1;

                                        if ( b1.getCategory().equals(b2.getCategory()) ) {
                                            return b1.getName().compareToIgnoreCase(b2.getName());
                                        } else {
                                            return collator.compare(b1.getCategory().toLowerCase(),
                                                    b2.getCategory().toLowerCase());
                                        }
                                    }
                                };
                                Collections.sort(filterList, comparator);
                                break;
                        }
                        // The unfiltered list gets the same order, so restoring it after a cleared
                        // search matches the order shown now.
                        Collections.sort(mBookList, comparator);
                    } catch ( Exception e ) {
                    }

                    final List<BookDetail> filterListFinal = filterList;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (filterListFinal != null) {
                                listView.setItems(filterListFinal);
                            }
                            // Only the startup call chains a second load. That load passes
                            // startApp false, so it does not chain again.
                            if (startApp) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadBooks(reload, term, filterType, false);
                                    }
                                }, 100);
                            }
                            dismissSpinner();
                        }
                    });
                    try {
                        // Runs after the list update is posted, so removing local files of queued
                        // books does not delay the display.
                        for (BookDetail epub : deletedEpubs) {

                            if (epub.isDownloaded()) {
                                Common.cleanCachedIfRemoveEpub(epub.getId());
                                Common.deleteDownlodedFile(epub.getId(), getApplicationContext());
                            }
                        }
                    } catch ( Exception e ) {
                    }
                    // Cleared last, after cleanup, so no new load overlaps these file deletions.
                    ebookLoading.set(false);
                }
            }).start();
        }
    }

    /**
     * Created on first use and shared by all list and grid thumbnails. clearUserData resets its
     * cache on logout.
     */
    public IImageLoader getImageLoader() {
        if ( imageLoader == null ) {
            imageLoader = new SuperImageLoader(BookLibraryActivity.this);
        }
        return imageLoader;
    }

    public enum DropMenu {
        DOWNLOAD_BOOK,
        DOWNLOAD_NEWVERSION,
        READ_BOOK,
        SHARE,
        DELETE_BOOK,
        SHOW_BOOK_INFO
    }

    public void showWebPage(View v) {
        mTabActivity.mTabHost.setCurrentTab(0);
    }

    /**
     * Saved as ordinals in the user history, so reordering these constants changes what saved
     * values mean.
     */
    private enum FilterType {
        Newest,
        Title,
        Category,
        Author
    }

    /**
     * The keyboard is hidden before the offline reload, so the filtered list is not covered.
     */
    public void searchBook(View v) {
        String search = searchText.getText().toString();
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        loadBooks(false, search, currentFilterType, false);
    }

    public void refreshBookList(View v) {
        popUpSetting.dismiss();
        swipeRefresh.setRefreshing(true);
        final String txt = searchText.getText().toString();
        // The 1 second delay lets the settings popup finish closing before the sync starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncBookList(txt);
            }
        }, 1000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().disposeSocial();
        super.onDestroy();
    }

    public void clearSearch(View v) {
        // Clearing the text also fires the watcher, which restores mBookList. The branch below
        // covers the case where nothing has been loaded yet, by doing a server reload with an
        // empty term.
        searchText.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        if (mBookList != null) {
            listView.setItems(mBookList);
        } else {
            loadBooks(true, "", currentFilterType, false);
        }
    }

    private void doLogout() {
        // The login screen is started before this one finishes, so the back stack does not fall
        // through to an empty screen.
        Intent deregister = new Intent(BookLibraryActivity.this, LoginActivity.class);
        startActivity(deregister);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        BookLibraryActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while BookManager is processing a book, and a toast is shown instead of
        // leaving.
        if ( BookManager.isProcessingBook() ) {
            Toast.makeText(BookLibraryActivity.this,
                    getResources().getString(R.string.toast_epub_downloading),
                    Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set when a downloaded book has no generated data and a download is started to rebuild it. A
     * finished onDownload then clears it and reopens the book through selectBook.
     */
    public boolean flagToShowContentAfterParse = false;

    public void selectBook(BookDetail epub) {
        if ( epub != null ) {
            // Status 1 means downloading and 2 means data is being initialized. Both only show a
            // toast. Any other status falls through to the downloaded check.
            int processStatus = BookManager.processingStatus(epub);
            if ( processStatus == 1 ) {
                // Book is downloading
                Toast.makeText(BookLibraryActivity.this,
                        getResources().getString(R.string.toast_epub_downloading),
                        Toast.LENGTH_LONG).show();
            } else if ( processStatus == 2 ) {
                // Book is intializing data
                Toast.makeText(BookLibraryActivity.this,
                        getResources().getString(R.string.toast_epub_init_data),
                        Toast.LENGTH_LONG).show();
            } else if (epub.isDownloaded()) {
                final BookDetail tmpBookDetail = epub;
                // The expiry and lending checks and the cache read run on a worker thread, and
                // only the result is handled on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (tmpBookDetail.isExpired()) {
                            showMessage(getResources().getString(R.string.alert_expired_book_text));
                            Common.cleanCachedIfRemoveEpub(tmpBookDetail.getId());
                            // An expired book has its cache cleaned and the list is reloaded from
                            // the server with an empty search term.
                            loadBooks(true, "", currentFilterType, false);
                        } else if (tmpBookDetail.isLending()) {
                            showMessage(getResources().getString(R.string.alert_lent_book_text));
                        } else {
                            selectedBookCaching = RenderActivity.loadBookStatus(tmpBookDetail.getId(), true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean success = false;
                                    // The book opens only when its cached metadata reports
                                    // successful generation. Otherwise it is downloaded again with
                                    // the flag set, so it opens once that finishes.
                                    if (selectedBookCaching != null && selectedBookCaching.getBookMeta() != null) {
                                        success = selectedBookCaching.getBookMeta().getGeneratedSucceeed();
                                    }
                                    if (!success) {
                                        flagToShowContentAfterParse = true;
                                        BookManager.download(BookLibraryActivity.this, epub, downloadBookListener);
                                    } else {
                                        BookManager.getInstance().setSelectEpub(tmpBookDetail);
                                        Intent intent = new Intent(BookLibraryActivity.this, RenderActivity.class);
                                        intent.putExtra("epubId", tmpBookDetail.getId());
                                        BookLibraryActivity.this.startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                }).start();
                KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "Read ebook: " + epub.getName(), getApplication());
            } else {
                // A book that is not downloaded needs a connection, and without one only a toast
                // is shown.
                if (!Common.checkInternetConnection(BookLibraryActivity.this)) {
                    Toast.makeText(BookLibraryActivity.this, getResources().getString(R.string.text_nointernet),
                            Toast.LENGTH_SHORT).show();
                } else {
                    BookManager.download(BookLibraryActivity.this, epub, downloadBookListener);
                    KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "Download ebook: " + epub.getName(), getApplication());
                }
            }
        }
    }

    private void setupBookList() {
        listView = new MyListView<BookDetail>(BookLibraryActivity.this) {
            // The anonymous subclass keeps its own reference to the items last passed to setItems.
            // getItems returns that same list, so executeDeleteEpub removes items from it
            // directly.
            List<BookDetail> details = new ArrayList<BookDetail>();
            Drawable defaultDrawable = getContext().getResources().getDrawable(R.drawable.ic_launcher);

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

            @Override
            protected void setupItem(int index, BookDetail epub, View view) {
                com.widget.ImageView thumbnail = (com.widget.ImageView) view
                        .findViewById(R.id.img_bookList_item_thumnail);
                if (thumbnail != null) {
                    thumbnail.setDefaultDrawable(defaultDrawable);
                    thumbnail.setImageLoader(getImageLoader());
                    thumbnail.setImageSource(epub.getFixedUrl());
                }
                ImageView iconState = (ImageView) view.findViewById(R.id.img_booklist_status_icon);
                setImageStateIconList(epub, iconState);

                ImageView iconLetter = (ImageView) view.findViewById(R.id.img_booklist_letter_icon);
                if (iconLetter != null) {
                    iconLetter.setVisibility(View.INVISIBLE);
                    if (epub.hasLetter()) {
                        iconLetter.setVisibility(View.VISIBLE);
                    }
                    iconLetter.setVisibility(View.GONE);
                }
                ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.pbDownload);
                SmoothProgressBar parseProgress = (SmoothProgressBar) view.findViewById(R.id.parseProgress);
                int percentageDownload = BookManager.getPercentageDownload(epub);
                if (progressbar != null) {
                    // The download bar shows only for a book that is not downloaded and is between
                    // 1 and 100 percent, for example 45 gives a bar at 45. Otherwise the parse
                    // spinner shows while the book is being generated, and if neither applies both
                    // are hidden.
                    if ((!epub.isDownloaded() && percentageDownload <= 100 && percentageDownload > 0)) {
                        progressbar.setVisibility(View.VISIBLE);
                        progressbar.setProgress(percentageDownload);
                    } else if (BookManager.isGeneratingEpub(epub)) {
                        progressbar.setVisibility(View.INVISIBLE);
                        if ( parseProgress != null ) {
                            parseProgress.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( parseProgress != null ) {
                            parseProgress.setVisibility(View.INVISIBLE);
                        }
                        progressbar.setVisibility(View.INVISIBLE);
                    }
                }
                TextView tvTitle = (TextView) view.findViewById(R.id.tv_booklist_item_title);
                TextView tvAuthor = (TextView) view.findViewById(R.id.tv_booklist_item_author);
                TextView tvGroup = (TextView) view.findViewById(R.id.tv_booklist_item_group);
                if ( tvGroup != null ) {
                    tvGroup.setVisibility(View.GONE);
                }
                if (tvTitle != null) {
                    tvTitle.setText(epub.getName());
                }
                if (tvAuthor != null) {
                    tvAuthor.setText(epub.getAuthor());
                }
                // In Author and Category order, a row shows a group label when the previous item
                // is null or its key differs from that row's. For example, authors A, A, B give
                // labels on rows 0 and 2.
                switch ( currentFilterType ) {
                    case Author:
                    case Category:
                        BookDetail bookBefore = getItemAt(index - 1);
                        boolean isHeader = false;
                        if ( bookBefore == null ) {
                            isHeader = true;
                        }
                        if ( bookBefore != null ) {
                            if ( currentFilterType == FilterType.Category ) {
                                if ( epub.getCategory() != null && !epub.getCategory().equals(bookBefore.getCategory()) )
                                    isHeader = true;
                            } else if ( currentFilterType == FilterType.Author ) {
                                if ( epub.getAuthor() != null && !epub.getAuthor().equals(bookBefore.getAuthor()) )
                                    isHeader = true;
                            }
                        }
                        if ( tvGroup != null ) {
                            tvGroup.setVisibility(isHeader ? View.VISIBLE : View.GONE);
                            tvGroup.setText(currentFilterType == FilterType.Author ? epub.getAuthor() : epub.getCategory());
                        }
                        // In Author order the label already shows the author, so the author line
                        // shows the category instead.
                        if ( currentFilterType == FilterType.Author ) {
                            if ( tvAuthor != null ) {
                                tvAuthor.setText(epub.getCategory());
                            }
                        }
                        break;
                }

            }

            @Override
            protected void setupGridItem(int index, BookDetail epub, View view) {
                if (epub == null)
                    return;
                com.widget.ImageView thumbnail = (com.widget.ImageView) view
                        .findViewById(R.id.img_bookgrid_item_thumnail);
                if (thumbnail != null) {
                    thumbnail.setDefaultDrawable(defaultDrawable);
                    thumbnail.setImageLoader(getImageLoader());
                    thumbnail.setImageSource(epub.getFixedUrl());
                }
                ImageView iconState = (ImageView) view.findViewById(R.id.img_bookgrid_status_icon);
                if (iconState != null) {
                    setImageStateIconGrid(epub, iconState);
                    iconState.setVisibility(View.GONE);
                }

                ImageView iconLetter = (ImageView) view.findViewById(R.id.img_bookgrid_letter_icon);
                if (iconLetter != null) {
                    iconLetter.setVisibility(View.INVISIBLE);
                    if (epub.hasLetter()) {
                        iconLetter.setVisibility(View.VISIBLE);
                    }
                    iconLetter.setVisibility(View.GONE);
                }

                ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.pbDownload);
                SmoothProgressBar parseProgress = (SmoothProgressBar) view.findViewById(R.id.parseProgress);
                // Same progress rules as the list row: 1 to 100 percent shows the download bar,
                // otherwise the parse spinner shows while generating, and otherwise both are
                // hidden.
                int percentageDownload = BookManager.getPercentageDownload(epub);
                if (progressbar != null) {
                    if ((!epub.isDownloaded() && percentageDownload <= 100 && percentageDownload > 0)) {
                        progressbar.setVisibility(View.VISIBLE);
                        progressbar.setProgress(percentageDownload);
                    } else if (BookManager.isGeneratingEpub(epub)) {
                        progressbar.setVisibility(View.INVISIBLE);
                        if ( parseProgress != null ) {
                            parseProgress.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( parseProgress != null ) {
                            parseProgress.setVisibility(View.INVISIBLE);
                        }
                        progressbar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        listView.setLongClickable(true);
        listView.setOnItemLongClicked(new MyListView.OnItemLongClicked<BookDetail>() {
            @Override
            public boolean longClicked(int pos, BookDetail itm, View view) {
                // The position is stored before building the menu, because the menu and its click
                // handler look the book up by this index.
                selectedBookIndex = pos;
                setupItemContextMenu();
                return true;
            }
        });

        listView.setOnItemClicked(new MyListView.OnItemClicked<BookDetail>() {
            public void clicked(int index, BookDetail bookDetail) {
                selectedBookCaching = null;
                if (bookDetail != null) {
                    // Expired books only show a message. A pending revision first asks about
                    // updating, with continueOnCancel true so cancelling still opens the current
                    // copy.
                    if (bookDetail.isExpired()) {
                        showMessage(getResources().getString(R.string.alert_expired_book_text));
                    } else if (bookDetail.hasNewRevision()) {
                        downloadNewVersion(bookDetail, true);
                    } else {
                        selectBook(bookDetail);
                    }
                }
            }
        });

        // Grid mode is restored from the saved history. List mode is the default, so only the grid
        // case needs handling.
        if (userViewInfo.last_library_view_mode == 1) {
            sortHolder.setVisibility(View.GONE);
            listView.showGrid();
            tbtnViewType.setChecked(false);
        }
        listView.setDeviderDrawable(new ColorDrawable(getResources().getColor(android.R.color.darker_gray)));
        listView.setDeviderHeight((int) getResources().getDimension(R.dimen.list_devider_height));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only when the list is scrolled to the very top
                boolean defaultEnabled = false;
                // Pull-to-refresh is enabled only when the first row is at the top and not
                // scrolled. For example, after scrolling 10 px into row 0 its top is -10, so
                // pulling is disabled.
                int topRowVerticalPosition = 0;
                if (listView == null || listView.getChildCount() == 0)
                    topRowVerticalPosition = 0;
                else
                    topRowVerticalPosition = listView.getChildAt(0).getTop();

                if ( swipeRefresh != null )
                    swipeRefresh.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0) ? true : defaultEnabled);
            }
        });
    }

    /**
     * All six options in fixed order. setupItemContextMenu relies on this full set before removing
     * the options that do not apply.
     */
    private void refreshListDropMenu() {
        dropMenuItems.clear();
        dropMenuItems.add(DropMenu.READ_BOOK);
        dropMenuItems.add(DropMenu.DOWNLOAD_BOOK);
        dropMenuItems.add(DropMenu.DOWNLOAD_NEWVERSION);
        dropMenuItems.add(DropMenu.SHARE);
        dropMenuItems.add(DropMenu.DELETE_BOOK);
        dropMenuItems.add(DropMenu.SHOW_BOOK_INFO);
    }

    private boolean ValidateAccountOnSync(AccountInfoResult userCheck) {
        boolean isValid = false;
        // Deactivated device, unknown device, locked account, wrong password and wrong username
        // each wipe local data and log out. The offline status only shows a toast, and any other
        // status returns true.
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
        } else
            isValid = true;
        return isValid;
    }

    private void executeSyncMetadata() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Metadata sync runs off the UI thread. Finishing it is what turns off the refresh
                // indicator started by a reload.
                Common.syncMetadata(new PNCSQLiteHelper(BookLibraryActivity.this));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefresh != null)
                            swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }).start();

    }

    private void setImageStateIconGrid(BookDetail epub, ImageView iconState) {
        if (epub == null)
            return;

        iconState.setVisibility(View.VISIBLE);
        // Priority is not downloaded, then new revision, then the lending, rental or gift state. A
        // downloaded book with none of these has its icon made invisible.
        if (!epub.isDownloaded()) {
            iconState.setImageDrawable(getResources().getDrawable(R.drawable.not_downloaded_icon));
        } else if (epub.hasNewRevision()) {
            iconState.setImageDrawable(getResources().getDrawable(R.drawable.new_update_icon));
        } else {
            if (epub.getBookState() == BookDetail.BookState.BOOK_LENT
                    || epub.getBookState() == BookDetail.BookState.BOOK_BORROW) {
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

    private void setImageStateIconList(BookDetail epub, ImageView iconState) {
        if (epub == null || iconState == null)
            return;

        // Same priority as the grid icon, using the list's icon set. A null icon view is skipped,
        // because a row layout may not contain one.
        iconState.setVisibility(View.VISIBLE);
        if (!epub.isDownloaded()) {
            iconState.setImageDrawable(getResources().getDrawable(R.drawable.icon_download));
        } else if (epub.hasNewRevision()) {
            // Have new version
            iconState.setImageDrawable(getResources().getDrawable(R.drawable.icon_update));
        } else {
            if (epub.getBookState() == BookDetail.BookState.BOOK_LENT
                    || epub.getBookState() == BookDetail.BookState.BOOK_BORROW) {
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

    private BookManager.IDownloadBookListener downloadBookListener = new BookManager.IDownloadBookListener() {
        @Override
        public void onFinished(BookDetail epub) {
            // Each callback refreshes the list, so progress bars and status icons follow the
            // download.
            listView.refreshListView();
        }

        @Override
        public void onFailed(final BookDetail epub, final AccountInfoResult userCheck, final String err_msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty message is shown first. ValidateAccountOnSync then handles the
                    // account status, and for the fatal cases it logs out.
                    if (!err_msg.equals("")) {
                        Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                    }
                    listView.refreshListView();
                    ValidateAccountOnSync(userCheck);
                }
            });
        }

        @Override
        public void onStartDownload(final BookDetail epub) {
            // No toast for a book that is already on disk, which happens when selectBook only
            // regenerates its data.
            if ( epub == null || epub.isDownloaded() )
                return;

            Toast.makeText(BookLibraryActivity.this,
                    String.format(
                            getResources().getString(R.string.text_downloadepub_format),
                            epub.getName()),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDownload(final BookDetail epub, int percentage, boolean finished) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.refreshListView();
                    // A finished download reopens the book through selectBook only after a
                    // regenerate request. The flag is reset first, so this happens once.
                    if ( finished && flagToShowContentAfterParse ) {
                        flagToShowContentAfterParse = false; // Reset flag
                        // Refresh listview
                        listView.refreshListView();
                        // Start show detail
                        selectBook(epub);
                    }
                }
            });
        }
    };

    private void showBookInfo(BookDetail epub) {
        BookInfoDialog dialog = new BookInfoDialog(BookLibraryActivity.this);
        dialog.show(epub);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, final Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        if (requestCode == REQUEST_CODE_BUYBOOK) {
            if (responseCode == RESULT_OK) {
                swipeRefresh.setRefreshing(true);
                syncBookList(searchText.getText().toString());
            }
        } else {
            GooglePlusKit googleKit = AppManager.getInstance().getGoogleKit();
            if ( googleKit != null ) {
                googleKit.handleActivityResult(requestCode, responseCode, data);
            }
        }
    }

    private boolean checkPlayServices() {
        int resultCode;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // When Play Services are missing, a resolvable error shows the system dialog and any other
        // error shows a toast. Either way the method returns false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(this, R.string.google_service_not_available_error,
                        Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }
}
