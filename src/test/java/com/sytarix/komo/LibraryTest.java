/*
 * Runs the library tab against the StubServer through a real login. Each test gets a fresh member
 * who owns books 101 and 106 as type B and 105 as type P. The tests cover listing, download and
 * chapter preparation, opening, deleting online and offline, new revisions, sorting, views, owner
 * filters, search and syncing notes. Helpers reach into the list view and private loading flags,
 * tap rows by title, and pick entries from the long-press dialog or the popup menu. Pointing
 * komo.server at a dead port takes the server away. Many steps end with settle, because the
 * library reloads in passes and a check between passes would see an old list.
 */
package com.sytarix.komo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytarix.book.AppManager;
import com.sytarix.book.BookCaching;
import com.sytarix.book.BookChapter;
import com.sytarix.book.BookDetail;
import com.sytarix.book.BookManager;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.BookMetadata;
import com.sytarix.util.Common;
import com.sytarix.util.Highlight;
import com.sytarix.util.MyListView;
import com.sytarix.util.Note;
import com.sytarix.util.PNCSQLiteHelper;
import com.sytarix.util.XMLHandler;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Catalog;
import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tab 1, the library: the member's books from the server, download, open, delete, filters, sync. */
public class LibraryTest extends AppTest {
    /**
     * Seconds since the epoch, the unit used for ownership times and the subscription expiry
     * below; static, so it is taken once and shared by every test.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private Db.Member member;

    @Before
    public void member() {
        // Registers 50000 free blocks on the book root so downloads pass the space check; one test
        // lowers it to zero to force the storage error.
        ShadowStatFs.registerStats(Common.getRootPath(), 100000, 50000, 50000); // free space on the device
        // A unique email for each test, since the server's db lives for the whole class while each
        // test registers a member.
        member = server.db.register("reader" + System.nanoTime() + "@komo.vn", "secret", "Reader");
        // The subscription runs until one day after now.
        member.subscriberExpiry = NOW + 86400;
        give("101", "B", 0);
        give("106", "B", 0);
        give("105", "P", 0);
    }

    /**
     * to is 0 for the owned books and a future time for the rented one in the filter test.
     */
    private void give(String bookId, String type, long to) {
        Db.Owned o = new Db.Owned();
        o.bookId = bookId;
        o.type = type;
        o.from = NOW;
        o.to = to;
        member.books.put(bookId, o);
    }

    /** Logs in as a user would, then opens tab 1 as the tab host would. */
    private BookLibraryNewActivity library() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(member.email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret");
        // Calls the login handler directly instead of tapping, and requires TabMainActivity to
        // start before the library is built as the tab host would build it.
        login.doLogin(null);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TabMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        BookLibraryNewActivity lib = Robolectric.buildActivity(BookLibraryNewActivity.class).setup().get();
        waitFor(() -> !titles(lib).isEmpty());
        settle(lib);
        return lib;
    }

    /** Lets the library's loads (the first one has a second pass 500 ms later) finish. */
    private static void settle(BookLibraryNewActivity lib) throws Exception {
        Field loading = BookLibraryNewActivity.class.getDeclaredField("ebookLoading");
        loading.setAccessible(true);
        // The counter sits in an array so the lambda can change it. More than 30 polls, each
        // idling the looper 20 ms and sleeping 20 ms, is about 1.2 s, which covers the second pass
        // 500 ms later before the idle checks may end the wait.
        int[] steps = {0};
        waitFor(() -> ++steps[0] > 30 && !loading.getBoolean(lib) && !BookManager.isProcessingBook());
    }

    @SuppressWarnings("unchecked")
    private static MyListView<BookDetail> list(BookLibraryNewActivity lib) {
        // The list is the first child of the activity's centre view.
        return (MyListView<BookDetail>) ((ViewGroup) lib.findViewById(R.id.base_activity_relative_centerView)).getChildAt(0);
    }

    private static List<String> titles(BookLibraryNewActivity lib) {
        List<String> out = new ArrayList<>();
        for (BookDetail b : list(lib).getItems()) out.add(b.getName());
        return out;
    }

    private static BookDetail book(BookLibraryNewActivity lib, String title) {
        return list(lib).getItemAt(titles(lib).indexOf(title));
    }

    private static void tap(BookLibraryNewActivity lib, String title) {
        ListView lv = list(lib).listView;
        // ListView positions count header rows first, so the header count is added to the title's
        // index; the same value is passed as the position and as the id.
        int i = titles(lib).indexOf(title) + lv.getHeaderViewsCount();
        lv.performItemClick(null, i, i);
    }

    /** Long-presses the book and picks an entry of its menu. */
    private static void choose(BookLibraryNewActivity lib, String title, int entry) {
        ListView lv = list(lib).listView;
        int i = titles(lib).indexOf(title) + lv.getHeaderViewsCount();
        // Calls the long-click listener directly, which opens the book's option dialog; entries
        // are then matched by their displayed strings.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lstMenuOptions);
        for (int k = 0; k < options.getAdapter().getCount(); k++) {
            if (options.getAdapter().getItem(k).equals(lib.getString(entry))) options.performItemClick(null, k, k);
        }
    }

    /** Opens the library's menu and taps the row with the tag. */
    private static void menu(BookLibraryNewActivity lib, String tag) {
        lib.findViewById(R.id.btnMenu).performClick();
        // The popup rows are found by tag, the ones used below being Title, Author, Grid, List,
        // BUY and RENT.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(tag).performClick();
    }

    private void download(BookLibraryNewActivity lib, String title) throws Exception {
        tap(lib, title);
        // A tap on a book that is not downloaded starts its download; the wait ends once the row
        // reports downloaded and no book is being processed.
        waitFor(() -> book(lib, title) != null && book(lib, title).isDownloaded() && !BookManager.isProcessingBook());
    }

    private static void serverDown(boolean down) {
        // Loopback port 1 has the stub server's address replaced, so the app's requests cannot
        // reach it; the app takes its base address from komo.server, which AppTest sets.
        System.setProperty("komo.server", down ? "http://127.0.0.1:1/" : server.baseUrl());
    }

    @Test
    public void listsTheMembersBooksThenTheLastListWhenTheServerIsDown() throws Exception {
        BookLibraryNewActivity lib = library();
        // The titles are sorted first, so only which books are listed is compared, not their
        // order.
        assertEquals(Arrays.asList("Bảy thói quen buổi sáng", "Mùa hoa gạo đỏ", "Nói ít hiểu nhiều"),
                titles(lib).stream().sorted().collect(java.util.stream.Collectors.toList()));
        serverDown(true);
        try {
            // With the server unreachable and the member id cleared, a new library still shows all
            // three titles from the list kept by the last load.
            SessionInfo.memberid = "";
            BookLibraryNewActivity again = Robolectric.buildActivity(BookLibraryNewActivity.class).setup().get();
            waitFor(() -> titles(again).size() == 3);
        } finally {
            // Restores the server address even when the wait fails, so later tests are not left
            // offline.
            serverDown(false);
        }
    }

    @Test
    public void downloadsABookPreparesItsChaptersAndOpensIt() throws Exception {
        BookLibraryNewActivity lib = library();
        download(lib, "Mùa hoa gạo đỏ");
        // The epub is saved under the root path as the id plus .epub. loadBookStatus then reads
        // back the prepared state: generation succeeded and each of the three chapters has a file
        // with content.
        File file = new File(Common.getRootPath() + "101.epub");
        assertTrue(file.length() > 0);
        BookCaching cached = RenderActivity.loadBookStatus("101", true);
        assertTrue(cached.getBookMeta().getGeneratedSucceeed());
        assertEquals(3, cached.getBookChapters().size());
        for (BookChapter chapter : cached.getBookChapters()) assertTrue(new File(chapter.getFilePath()).length() > 0);

        // Tapping a book that is already downloaded opens RenderActivity.
        tap(lib, "Mùa hoa gạo đỏ");
        next(lib, RenderActivity.class);

        // a closed library no longer listens for finished downloads
        List<?> listeners = ReflectionHelpers.getField(AppManager.getInstance(), "ebookListeners");
        // Destroying the library must remove exactly one listener from AppManager's private
        // ebookListeners list.
        int n = listeners.size();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(lib);
        assertEquals(n - 1, listeners.size());
    }

    @Test
    public void twoDownloadsTappedOneAfterTheOtherEachRunOnce() throws Exception {
        BookLibraryNewActivity lib = library();
        List<Runnable> held = new ArrayList<>();
        boolean[] hold = {false};
        // AsyncTask work submitted while hold is set is kept in held; any other work runs at once
        // on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(r -> { if (hold[0]) held.add(r); else new Thread(r).start(); });
        try {
            tap(lib, "Mùa hoa gạo đỏ");
            hold[0] = true; // the second download's work waits until the first has ended
            tap(lib, "Nói ít hiểu nhiều");
            // The toast count before the first download ends; per the assert message, any new
            // toast meanwhile would mean the running download was started again.
            int toasts = ShadowToast.shownToastCount();
            waitFor(() -> book(lib, "Mùa hoa gạo đỏ").isDownloaded() && !BookManager.isGeneratingEpub(book(lib, "Mùa hoa gạo đỏ")));
            assertEquals("the running download was started again", toasts, ShadowToast.shownToastCount());
            hold[0] = false;
            // Releases the held work only after the first download has ended, so the two never
            // overlap.
            for (Runnable r : held) new Thread(r).start();
        } finally {
            // Restores the default executor even if a wait fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        waitFor(() -> book(lib, "Nói ít hiểu nhiều").isDownloaded() && !BookManager.isProcessingBook());
        assertTrue(RenderActivity.loadBookStatus("106", true).getBookMeta().getGeneratedSucceeed());
    }

    @Test
    public void anotherBooksFileIsNotTakenForItsOwnAndATapOfflineIsNotLost() throws Exception {
        Catalog.Book one = new Catalog.Book(); // its id ends the id of "Mùa hoa gạo đỏ", 101
        one.id = "1";
        one.name = "Một";
        one.category_id = "1-1";
        // Adds book 1 to the catalog and gives it to the member, so both books are in the library
        // when 101's file exists.
        Catalog.get().books.add(one);
        give("1", "B", 0);
        BookLibraryNewActivity lib;
        try {
            download(library(), "Mùa hoa gạo đỏ");
            lib = Robolectric.buildActivity(BookLibraryNewActivity.class).setup().get();
            waitFor(() -> titles(lib).contains("Một"));
            settle(lib);
            // After 101 is downloaded, book 1 must still show as not downloaded.
            assertFalse(book(lib, "Một").isDownloaded());
        } finally {
            // The catalog is shared for the whole class, so the extra book is removed even if a
            // step fails.
            Catalog.get().books.remove(one);
        }

        // the book's prepared chapters are missing: a tap prepares them again, which needs a connection
        assertTrue(new File(Common.getEpubIdFolderPath("101") + ".bookstate").delete());
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) lib.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) lib.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network makes the app see no connection; the original network info is kept
        // so it can be put back.
        network.setActiveNetworkInfo(null);
        tap(lib, "Mùa hoa gạo đỏ");
        waitFor(() -> lib.getString(R.string.text_nointernet).equals(ShadowToast.getTextOfLatestToast()));
        network.setActiveNetworkInfo(online);
        // With the connection back, the same tap prepares the chapters again and opens the book,
        // so the first tap made offline left nothing in the way.
        tap(lib, "Mùa hoa gạo đỏ");
        next(lib, RenderActivity.class); // once prepared again, the book opens
        assertTrue(RenderActivity.loadBookStatus("101", true).getBookMeta().getGeneratedSucceeed());
    }

    @Test
    public void aDownloadRefusedForSpaceOrOwnershipSaysWhy() throws Exception {
        BookLibraryNewActivity lib = library();
        // Zero free blocks makes the download fail the space check with its toast.
        ShadowStatFs.registerStats(Common.getRootPath(), 100, 0, 0);
        tap(lib, "Nói ít hiểu nhiều");
        waitFor(() -> lib.getString(R.string.error_storage_not_enough).equals(ShadowToast.getTextOfLatestToast()));
        ShadowStatFs.registerStats(Common.getRootPath(), 100000, 50000, 50000);
        // Without book 106 in the member's ownership, the server refuses the file; the app shows
        // the server's message and leaves no epub behind.
        member.books.remove("106");
        tap(lib, "Nói ít hiểu nhiều");
        waitFor(() -> !BookManager.isProcessingBook());
        waitFor(() -> "You do not own this book".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Common.getRootPath() + "106.epub").exists());
    }

    @Test
    public void aNewRevisionIsDownloadedAgainWhenTheMemberAgrees() throws Exception {
        BookLibraryNewActivity lib = library();
        download(lib, "Mùa hoa gạo đỏ");
        Catalog.Book book = Catalog.get().book("101");
        // Raising the catalog revision to 2 makes a pull mark the downloaded book as having a new
        // revision. The tap then asks first, and the positive button downloads again, which writes
        // 2 into the book's .revision file.
        book.revision = "2";
        try {
            pull(lib.findViewById(R.id.swipeRefresh));
            waitFor(() -> book(lib, "Mùa hoa gạo đỏ").hasNewRevision());
            settle(lib);
            tap(lib, "Mùa hoa gạo đỏ");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "2".equals(Common.readTextFromFileInEpubIdFolder(".revision", "101")) && !BookManager.isProcessingBook());
            assertTrue(RenderActivity.loadBookStatus("101", true).getBookMeta().getGeneratedSucceeed());
        } finally {
            // Puts the shared catalog book back to revision 1 for the other tests.
            book.revision = "1";
        }
    }

    @Test
    public void deletesADownloadedBook() throws Exception {
        BookLibraryNewActivity lib = library();
        download(lib, "Mùa hoa gạo đỏ");
        // Deletes from the long-press menu and confirms with yes; the server marks the ownership
        // as deleted and the local epub is removed.
        choose(lib, "Mùa hoa gạo đỏ", R.string.dropmenu_deletebook);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitFor(() -> member.books.get("101").deleted == 1 && !new File(Common.getRootPath() + "101.epub").exists());
        settle(lib);
        assertFalse(titles(lib).contains("Mùa hoa gạo đỏ"));
        // The cloud view lists the deleted book again.
        lib.findViewById(R.id.btnViewOnCloud).performClick();
        waitFor(() -> titles(lib).contains("Mùa hoa gạo đỏ"));
    }

    @Test
    public void removesABookOfflineAndTellsTheServerLater() throws Exception {
        BookLibraryNewActivity lib = library();
        // With the server down, the removal is queued in the .deletedepub file as the id followed
        // by #, and the book leaves the list at once.
        serverDown(true);
        try {
            choose(lib, "Nói ít hiểu nhiều", R.string.dropmenu_deletebook);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
            waitFor(() -> Common.readTextFromFile(".deletedepub").contains("106#"));
            settle(lib);
            assertFalse(titles(lib).contains("Nói ít hiểu nhiều"));
        } finally {
            serverDown(false);
        }
        // Once the server is back, a pull sends the queued removal: the server marks it deleted
        // and the queue file is emptied.
        pull(lib.findViewById(R.id.swipeRefresh));
        waitFor(() -> member.books.get("106").deleted == 1 && Common.readTextFromFile(".deletedepub").isEmpty());
    }

    @Test
    public void olderLibraryKeepsAQueuedRemovalHiddenWhenTheSearchIsCleared() throws Exception {
        library(); // logs in and keeps the list offline
        // The older BookLibraryActivity keeps ebookLoading as an AtomicBoolean, not the boolean
        // that settle reads, so it is waited on here with the same 30-poll minimum.
        BookLibraryActivity old = Robolectric.buildActivity(BookLibraryActivity.class).setup().get();
        @SuppressWarnings("unchecked")
        MyListView<BookDetail> l = (MyListView<BookDetail>) ((ViewGroup) old.findViewById(R.id.base_activity_relative_centerView)).getChildAt(0);
        Callable<List<String>> names = () -> l.getItems().stream().map(BookDetail::getName).collect(java.util.stream.Collectors.toList());
        AtomicBoolean loading = ReflectionHelpers.getField(old, "ebookLoading");
        int[] steps = {0};
        waitFor(() -> ++steps[0] > 30 && !loading.get() && names.call().size() == 3);
        List<String> kept = new ArrayList<>(names.call());
        kept.remove("Nói ít hiểu nhiều");
        Common.saveTextToFileInRootPath(".deletedepub", "106#", false); // removed while offline, not yet told
        EditText search = old.findViewById(R.id.searchText);
        // Searching narrows the list to one title; clearing the text must give back the list
        // without book 106, whose removal sits only in the queue file.
        search.setText("mua");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names.call().equals(Arrays.asList("Mùa hoa gạo đỏ")));
        search.setText("");
        assertEquals(kept, names.call());
    }

    @Test
    public void sortsSwitchesViewsFiltersByOwnerAndSearches() throws Exception {
        // Book 108 is rented until three days from now, and 106 is marked deleted on the server
        // before the library loads, so the local list starts with three books.
        give("108", "R", NOW + 3 * 86400);
        member.books.get("106").deleted = 1;
        BookLibraryNewActivity lib = library();
        // Move to top puts the chosen book first; the Title and Author entries then reorder the
        // other books by those fields while it stays on top.
        choose(lib, "Bảy thói quen buổi sáng", R.string.library_context_menu_move_to_top);
        settle(lib);
        assertEquals(Arrays.asList("Bảy thói quen buổi sáng", "Sự tích cây tre vàng", "Mùa hoa gạo đỏ"), titles(lib));
        menu(lib, "Title");
        settle(lib);
        assertEquals(Arrays.asList("Bảy thói quen buổi sáng", "Mùa hoa gạo đỏ", "Sự tích cây tre vàng"), titles(lib));
        menu(lib, "Author");
        settle(lib);
        assertEquals(Arrays.asList("Bảy thói quen buổi sáng", "Sự tích cây tre vàng", "Mùa hoa gạo đỏ"), titles(lib));

        menu(lib, "Grid");
        assertEquals(MyListView.DisplayMode.Grid, list(lib).getCurrentMode());
        menu(lib, "List");
        assertEquals(MyListView.DisplayMode.List, list(lib).getCurrentMode());

        // The cloud view lists all four owned books, including the one deleted on the server, and
        // the owner filters below act on that list.
        lib.findViewById(R.id.btnViewOnCloud).performClick();
        waitFor(() -> titles(lib).size() == 4);
        settle(lib);
        menu(lib, "BUY");
        settle(lib);
        assertEquals(Arrays.asList("Bảy thói quen buổi sáng", "Sự tích cây tre vàng"), titles(lib));
        menu(lib, "RENT");
        settle(lib);
        assertEquals(Arrays.asList("Bảy thói quen buổi sáng"), titles(lib));
        menu(lib, "BUY");
        settle(lib);

        ((EditText) lib.findViewById(R.id.searchText)).setText("mua hoa");
        waitFor(() -> titles(lib).equals(Arrays.asList("Mùa hoa gạo đỏ")));
    }

    @Test
    public void pullToRefreshSyncsTheListAndTheNotes() throws Exception {
        BookLibraryNewActivity lib = library();
        // Book 109 is given after the first load, so its title can only appear through the pull.
        give("109", "B", 0);
        // A name-based UUID from a fixed string, so the same string always gives the same id; it
        // ties the local and the remote metadata to one book.
        String uuid = UUID.nameUUIDFromBytes("stubserver-book-101".getBytes("UTF-8")).toString();
        PNCSQLiteHelper db = new PNCSQLiteHelper(RuntimeEnvironment.getApplication());
        BookMetadata mine = new BookMetadata();
        mine.setUUID(uuid);
        mine.setEpubRevision("1");
        db.insertBookMetadata(mine);
        Highlight hl = new Highlight("hl-local", "0", "0", "0", "5", "", "chapter1", "Mùa hoa", 1);
        // The local highlight is stored under the metadata's associate id, the same id the notes
        // are read back with below.
        db.insertHighlight(hl, mine.getAssociateId());
        XMLHandler remote = new XMLHandler();
        BookMetadata theirs = new BookMetadata();
        theirs.setUUID(uuid);
        theirs.setEpubRevision("1");
        theirs.getNoteList().addNote(new Note(new Highlight("note-remote", "0", "0", "6", "9", "", "chapter1", "gạo", 1), "ghi chú"));
        remote.arrBookData.bookMetadata.add(theirs);
        // The member's server-side metadata is the XML that XMLHandler writes for the remote copy
        // with its one note.
        member.metadata = remote.toString();

        pull(lib.findViewById(R.id.swipeRefresh));
        waitFor(() -> titles(lib).contains("Quản lý tiền nhỏ"));
        // The sync runs both ways: the server's metadata gains the local highlight and the local
        // database gains the remote note.
        waitFor(() -> member.metadata.contains("hl-local") && db.selectNotes(mine.getAssociateId()).getNotelist().size() == 1);
    }

    @Test
    public void bookInfoAndTheShareMenuOpenForABook() throws Exception {
        BookLibraryNewActivity lib = library();
        // The book info dialog shows the chosen book's name; the share entry's Facebook button
        // then opens ShareFacebookActivity.
        choose(lib, "Mùa hoa gạo đỏ", R.string.dropmenu_bookinfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Mùa hoa gạo đỏ", ((TextView) info.findViewById(R.id.bookNameInfo)).getText().toString());
        info.dismiss();
        choose(lib, "Mùa hoa gạo đỏ", R.string.dropmenu_share);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.menuShareFB).performClick();
        next(lib, ShareFacebookActivity.class);
    }
}
