/*
 * These tests drive the book reader as a user would, on a book the member owns and has already
 * downloaded. The page's script is stood in for by calling the "api" JavaScript interface
 * directly. Each test opens RenderActivity, and laidOut then plays the WebView's part for every
 * chapter load: page finished, content width and page count. Assertions read the JavaScript the
 * Java side last loaded and the views it updated. The static fields reader and shown carry the
 * running activity and the last laid-out chapter between helpers. They are set by open and laidOut
 * and read by later calls in the same test.
 */
package com.sytarix.komo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytarix.book.BookDetail;
import com.sytarix.book.BookManager;
import com.sytarix.book.BookMetadataManager;
import com.sytarix.book.JSInterface;
import com.sytarix.model.AccountInfoResult;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;
import com.sytarix.util.MyWebView;
import com.whinc.widget.ratingbar.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Db;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader: a member's downloaded book opened in RenderActivity; the test plays the page's script through the "api" interface. */
public class ReaderTest extends AppTest {
    /**
     * The member's only owned book, so it is also the first entry of the book list during setup
     * and the book id in the reading-status calls.
     */
    static final String BOOK = "101";
    Db.Member member;

    /** A logged-in member (preferences as LoginActivity saves them) who owns BOOK, downloaded through BookManager. */
    @Before
    public void downloadBook() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        member = server.db.register("reader" + System.nanoTime() + "@example.com", "secret", "Reader");
        Db.Owned o = new Db.Owned();
        o.bookId = BOOK;
        o.type = "B";
        member.books.put(BOOK, o);
        Common.savePreferences(ctx, "member_id", member.id);
        Common.savePreferences(ctx, "private_key", member.privateKey);
        Common.savePreferences(ctx, "encrypted_username", Db.encodeName(member.email));
        Common.savePreferences(ctx, "encrypted_password", Db.encodePassword(member.password));
        ShadowStatFs.registerStats(Common.getRootPath(), 100000, 50000, 50000); // a device with free storage
        // Clearing the static member id means isLoggedIn works from the preferences just saved,
        // not from a member left over by an earlier test.
        SessionInfo.memberid = "";
        SessionInfo.isLoggedIn(ctx);
        // The member owns only BOOK, so get(0) is that book.
        List<BookDetail> books = BookManager.getListBooks(ctx, false);
        final boolean[] done = {false};
        BookManager.download(ctx, books.get(0), new BookManager.IDownloadBookListener() {
            public void onDownload(BookDetail book, int downloaded, boolean showNotify) { }
            public void onStartDownload(BookDetail book) { }
            public void onFinished(BookDetail book) { done[0] = true; }
            // A failed download ends the setup with the server's error as the message.
            public void onFailed(BookDetail book, AccountInfoResult userStatus, String error) { throw new AssertionError(error); }
        });
        waitFor(() -> done[0]);
    }

    /**
     * Keeps the controller in the static reader so that a test can pause, stop and destroy the
     * activity and then open it again. Returns only after the first chapter's HTML has been handed
     * to the WebView.
     */
    RenderActivity open() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RenderActivity.class).putExtra("epubId", BOOK);
        reader = Robolectric.buildActivity(RenderActivity.class, i).setup();
        RenderActivity r = reader.get();
        waitFor(() -> shadowOf((WebView) r.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        return r;
    }

    /**
     * Set by open and used by tests that close the reader before reopening it.
     */
    static ActivityController<RenderActivity> reader;

    /** The chapter HTML the page last laid out. */
    static Object shown;

    static MyWebView web(RenderActivity r) {
        return r.findViewById(R.id.webview);
    }

    static JSInterface api(RenderActivity r) {
        return (JSInterface) shadowOf(web(r)).getJavascriptInterface("api");
    }

    /**
     * Each JavaScript call reaches the WebView as a "javascript:" URL load, so the last loaded URL
     * is the last script Java ran.
     */
    static String lastJs(RenderActivity r) {
        return shadowOf(web(r)).getLastLoadedUrl();
    }

    /** What the WebView and the page's Main.js do once a chapter's HTML is loaded: the chapter is laid out in columns, then shown. */
    static void laidOut(RenderActivity r, int pages) throws Exception {
        MyWebView w = web(r);
        // Waits first for a load different from the one already laid out, so a call made right
        // after a page turn cannot pass on the previous chapter.
        waitFor(() -> shadowOf(w).getLastLoadDataWithBaseURL() != shown);
        waitFor(() -> {
            if (shadowOf(w).getLastLoadDataWithBaseURL() != shown) { // each page load is laid out
                shown = shadowOf(w).getLastLoadDataWithBaseURL();
                shadowOf(w).getWebViewClient().onPageFinished(w, "about:blank");
                assertTrue(lastJs(r), lastJs(r).contains("addJsRule(" + w.getCurrentChapterIndex() + ")"));
                // With pages = 2, the content width is 640 for a 320-wide view, as the page would
                // measure two columns.
                api(r).setContentWidth(pages * 320, 320);
                api(r).setPageCountForChapterRenderForeground(pages, w.getCurrentChapterIndex());
            }
            // Keeps waiting, and laying out any further load, until the chapter reports the page
            // count given. This covers a reader that reloads the chapter after a setting changes.
            return r.getCurrentChapter().getPageCount() == pages;
        });
        waitFor(() -> {
            // The page is only shown once the progress report arrives, so it is sent again on
            // every poll.
            api(r).updateProgress(); // scrollToPageOffset reports each scroll
            return w.getVisibility() == View.VISIBLE && !r.isLoadingShowing();
        });
    }

    /** A swipe across the page, to the left (next page) or the right (previous). */
    static void swipe(RenderActivity r, boolean next) throws Exception {
        MyWebView w = web(r);
        // The swipe counts as done when either the page or the chapter changes, so a swipe off a
        // chapter's last page also ends the wait.
        int page = w.getCurrentPage(), chapter = w.getCurrentChapterIndex();
        // Swipes are repeated because the view may ignore one that arrives while the page is still
        // loading or scrolling.
        waitFor(() -> {
            swipeOnce(w, next);
            return w.getCurrentPage() != page || w.getCurrentChapterIndex() != chapter;
        });
    }

    static void swipeOnce(MyWebView w, boolean next) {
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        // Lifting 10 ms later, 180 px left of the start (20) or right of it (380), at the same
        // height.
        w.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, next ? 20 : 380, 300, 0));
    }

    /** The menu key shows the reader's menu bar. */
    static void showMenu(RenderActivity r) {
        r.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, r.findViewById(R.id.header).getVisibility());
    }

    /** Taps the view whose description (or text) is the string, as the user would. */
    static void tap(RenderActivity r, int text) {
        tap(r.getWindow().getDecorView(), text);
    }

    static void tap(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        String s = root.getContext().getString(text);
        // Searches content descriptions as well as text, because the menu's icons are matched by
        // their descriptions. The first match is clicked.
        root.findViewsWithText(found, s, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertTrue(s, !found.isEmpty());
        found.get(0).performClick();
    }

    static ListView list(RenderActivity r, int id) {
        ListView l = r.findViewById(id);
        // Fills the ListView's children from its adapter, so the rows can be read with texts and
        // clicked with performItemClick.
        shadowOf(l).populateItems();
        return l;
    }

    @Test
    public void tableOfContentsOpensChapter() throws Exception {
        RenderActivity r = open();
        laidOut(r, 2);
        tap(r, R.string.lb_toc);
        ListView toc = list(r, R.id.lvTOC);
        assertEquals(View.VISIBLE, r.findViewById(R.id.layoutTOCNOTEBOOKMARK).getVisibility());
        assertTrue(texts(toc).toString(), texts(toc).contains("Chương 3: Hoa rụng"));
        // Clicks the entry by its position in the listed texts rather than at a fixed index.
        shadowOf(toc).performItemClick(texts(toc).indexOf("Chương 3: Hoa rụng"));
        laidOut(r, 1);
        // The third chapter has index 2, since chapter indexes start at 0.
        assertEquals(2, web(r).getCurrentChapterIndex());
        assertTrue(((ShadowWebView.LoadDataWithBaseURL) shown).data.contains("Cái Na nhặt một bông"));
    }

    @Test
    public void bookmarkAddJumpRemove() throws Exception {
        RenderActivity r = open();
        laidOut(r, 3);
        // From page 0 to page 1 of three; the bookmark is made there, and the swipe back leaves
        // page 0 before the jump.
        swipe(r, true);
        tap(r, R.string.lb_bookmark);
        swipe(r, false);
        tap(r, R.string.lb_toc);
        tap(r, R.string.lb_bookmarks);
        ListView marks = list(r, R.id.lvBookmark);
        assertEquals(1, marks.getCount());
        shadowOf(marks).performItemClick(0);
        // Jumping to the bookmark reloads the chapter, which must be laid out again before its
        // page can be read.
        laidOut(r, 3);
        assertEquals(1, web(r).getCurrentPage());
        showMenu(r);
        // Tapping the bookmark button on a page that is already marked removes the mark. The same
        // ListView, still held in marks, then shows no rows.
        tap(r, R.string.lb_bookmark);
        assertEquals(0, marks.getCount());
    }

    /** A long press in the page: android.selection.js selects words and reports them; returns the context menu. */
    static View select(RenderActivity r, String text) throws Exception {
        // Selection events are only handled once the chapter's generated HTML exists.
        waitFor(() -> r.getGenBookChapterHTML() != null);
        // Plays the page's selection report for the first chapter, with start and end rectangles
        // as the page sends them.
        api(r).selectionChanged("0", text, "{left:10,top:10,right:90,bottom:30}", "{left:10,top:10,right:90,bottom:30}");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The id Java gave the highlight or note in its call to the page's function. */
    static String idIn(String js, String function) {
        // Captures the first double-quoted argument of the call. For example
        // doHighlight("h7","hltype3",…) gives h7. The assertion fails with the whole script if no
        // such call was made.
        Matcher m = Pattern.compile(function + "\\(\"([^\"]+)\"").matcher(js);
        assertTrue(js, m.find());
        return m.group(1);
    }

    @Test
    public void highlightAndNoteAreStoredAndListed() throws Exception {
        RenderActivity r = open();
        laidOut(r, 2);
        select(r, "cây gạo").findViewById(R.id.btnContextHighlight).performClick();
        // The highlight button first asks the page for the selected text, and the next line plays
        // the page's answer.
        assertEquals("javascript:android.selection.updateSelectedText();", lastJs(r));
        api(r).setStrContentOfSelectText("cây gạo");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_color3).performClick();
        // The id Java made up for the highlight is read from its doHighlight call, so the page's
        // createHighlight confirmation below can use the same id.
        String hl = idIn(lastJs(r), "doHighlight");
        assertTrue(lastJs(r), lastJs(r).contains("\"hltype3\",\"cây gạo\""));
        // Playing the page's confirmation stores the highlight, which is why it is listed later.
        api(r).createHighlight(hl, "/2/1", "/2/1", "13", "20", "/2/1", "hltype3", "cây gạo", "1");

        select(r, "bờ sông").findViewById(R.id.btnContextNote).performClick();
        api(r).setStrContentOfSelectText("bờ sông");
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.editnote)).setText("Con sông quê");
        // Colour 5 in the note dialog gives type hltype5, as the doNote check below shows.
        note.findViewById(R.id.btn_color5_top).performClick();
        note.findViewById(R.id.left_note_btn).performClick();
        String id = idIn(lastJs(r), "doNote");
        assertTrue(lastJs(r), lastJs(r).contains("\"hltype5\",\"Con sông quê\",\"bờ sông\""));
        api(r).createNote(id, "/3/1", "/3/1", "30", "37", "/3/1", "Con sông quê", "bờ sông", "1", "hltype5");

        tap(r, R.string.lb_toc);
        tap(r, R.string.lb_notes);
        assertEquals(2, list(r, R.id.lvNote).getCount());
        ListView rows = list(r, R.id.lvNote);
        for (int i = 0; i < rows.getCount(); i++) {
            TextView marked = rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_notetext);
            BackgroundColorSpan[] spans = ((Spanned) marked.getText()).getSpans(0, marked.length(), BackgroundColorSpan.class);
            String type = marked.getText().toString().equals("cây gạo") ? "hltype3" : "hltype5";
            // Each row's text is marked with the background colour of its own type: hltype3 for
            // the highlight, hltype5 for the note.
            assertEquals(marked.getText().toString(), BookMetadataManager.getNoteHighLightBgColor(type), spans[0].getBackgroundColor());
        }
        // Closes the reader completely, so the reopened one must load the highlight and the note
        // from storage.
        reader.pause().stop().destroy();

        RenderActivity again = open();
        laidOut(again, 2);
        tap(again, R.string.lb_toc);
        tap(again, R.string.lb_notes);
        List<String> listed = texts(list(again, R.id.lvNote));
        assertTrue(listed.toString(), listed.toString().contains("Con sông quê") && listed.toString().contains("cây gạo"));
    }

    /** Runs a call of the page's script on a thread of its own, as the WebView does; the WebView is then called only on its thread. */
    static void fromPage(RenderActivity r, Runnable call) throws Exception {
        String before = lastJs(r);
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        // If the bridge thread had loaded script into the WebView itself, the last loaded URL
        // would already have changed here.
        assertEquals("the WebView was called from the script's thread", before, lastJs(r));
        // Runs whatever the call posted to the main thread. Only then do the assertions that
        // follow see the script the call produced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScriptsCallsReachTheWebViewOnItsThread() throws Exception {
        RenderActivity r = open();
        laidOut(r, 2);
        waitFor(() -> r.getGenBookChapterHTML() != null);
        fromPage(r, () -> api(r).createHighlight("hl-1", "/2/1", "/2/1", "13", "20", "/2/1", "hltype3", "cây gạo", "1"));
        assertTrue(lastJs(r), lastJs(r).contains("bookHighlightViewClick('hl-1')"));
        // Changing the type of an existing highlight asks the page to restyle it by id.
        fromPage(r, () -> api(r).updateHighlight("hl-1", "hltype2"));
        assertTrue(lastJs(r), lastJs(r).contains("updateHighlightType('hl-1', 'hltype2')"));
        fromPage(r, () -> api(r).setFontSize(20));
        assertTrue(lastJs(r), lastJs(r).contains("'font-size','20px'"));
        fromPage(r, () -> api(r).addCSSRuleChapter(0));
        assertTrue(lastJs(r), lastJs(r).contains("addJsRule(0)"));
        fromPage(r, () -> api(r).loadTotalChapterPageAndMakeFlip(640));
        assertTrue(lastJs(r), lastJs(r).contains("loadTotalPage(640)"));
        fromPage(r, () -> api(r).createNote("note-1", "/3/1", "/3/1", "30", "37", "/3/1", "Con sông quê", "bờ sông", "1", "hltype5"));
        fromPage(r, () -> api(r).updateNote("note-1", "Con sông", "hltype5"));
        assertTrue(lastJs(r), lastJs(r).contains("updateHighlightType('note-1','hltype"));
        // Removing both entries must leave the notes list empty, which the last assertion checks
        // after reopening the list.
        fromPage(r, () -> api(r).removeNote("note-1"));
        fromPage(r, () -> api(r).removeHighlight("hl-1"));
        tap(r, R.string.lb_toc);
        tap(r, R.string.lb_notes);
        assertEquals(0, list(r, R.id.lvNote).getCount());
    }

    /**
     * The reader's menus (search, settings, share) open as popup windows, so their views are read
     * from the latest one.
     */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void searchForWordAndPage() throws Exception {
        RenderActivity r = open();
        laidOut(r, 3);
        tap(r, R.string.lb_search);
        TextView query = popup().findViewById(R.id.txtSearch);
        query.setText("sông");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> lastJs(r).contains("epubSearch(\"sông\")"));
        // The page reports hits with page numbers counted from 1. The hit on page "3" opens page
        // index 2, as the assertion below shows.
        api(r).handleSearchResult("[{\"left\":\"700\",\"top\":\"40\",\"preText\":\"chạy một mạch ra bờ sông gọi cái Na\",\"page\":\"3\"}]");
        ListView results = popup().findViewById(R.id.searchList);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        shadowOf(results).populateItems();
        assertTrue(texts(results).toString(), texts(results).toString().contains("ra bờ sông"));
        shadowOf(results).performItemClick(0);
        assertEquals(2, web(r).getCurrentPage());

        // A number entered in the search box goes to that page of the book. With three pages in
        // the first chapter, page 4 is the first page of chapter index 1.
        query.setText("4");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        laidOut(r, 3);
        assertEquals(1, web(r).getCurrentChapterIndex());
    }

    @Test
    public void fontSizeThemeBrightnessAndReset() throws Exception {
        RenderActivity r = open();
        laidOut(r, 2);
        waitFor(() -> r.getGenBookChapterHTML() != null);
        tap(r, R.string.lb_text_size);
        View settings = popup();
        // The larger text size reloads the chapter, so the zoom is read after laying it out again.
        settings.findViewById(R.id.btnLargeText).performClick();
        laidOut(r, 2);
        assertEquals(125, web(r).getSettings().getTextZoom());
        tap(r, R.string.lb_text_size);
        // settings is the popup already fetched above. It is still used after the menu button is
        // tapped again, which relies on the same content view coming back.
        tap(settings, R.string.lb_font_charter);
        laidOut(r, 2);
        assertTrue(((ShadowWebView.LoadDataWithBaseURL) shown).data.contains("font-family: 'Charter'"));
        tap(r, R.string.lb_text_size);
        tap(settings, R.string.lb_theme_sepia);
        assertTrue(lastJs(r), lastJs(r).contains("color','#5A4129'"));
        ((SeekBar) settings.findViewById(R.id.sbBrightness)).setProgress(50);
        // A brightness progress of 50 gives a window brightness of 0.5.
        assertEquals(0.5f, r.getWindow().getAttributes().screenBrightness, 0.001f);

        settings.findViewById(R.id.btnReset).performClick();
        // Reset opens a new RenderActivity, and the checks continue on that one: its HTML carries
        // an empty style rule and it has no background colour.
        RenderActivity reset = next(r, RenderActivity.class);
        laidOut(reset, 2);
        assertTrue(((ShadowWebView.LoadDataWithBaseURL) shown).data.contains("* {; ;}"));
        assertEquals("", reset.getBackgroundColor());
    }

    @Test
    public void shareSelectionAndLookItUp() throws Exception {
        RenderActivity r = open();
        laidOut(r, 2);
        select(r, "gạo").findViewById(R.id.btnContextShare).performClick();
        api(r).setStrContentOfSelectText("gạo");
        popup().findViewById(R.id.btnShareTwitter).performClick();
        // Sharing to Twitter starts ShareTwitterAcitvity and passes the selection as sharedtext.
        Intent share = shadowOf(r).getNextStartedActivity();
        assertEquals(ShareTwitterAcitvity.class.getName(), share.getComponent().getClassName());
        assertEquals("gạo", share.getStringExtra("sharedtext"));

        tap(r, R.string.lb_search);
        ((TextView) popup().findViewById(R.id.txtSearch)).setText("gạo");
        tap(popup(), R.string.lb_search_wikipedia);
        // Each lookup opens a URL built from its base and the search box text, appended as it
        // stands, without encoding.
        assertEquals("http://en.wikipedia.org/wiki/gạo", shadowOf(r).getNextStartedActivity().getData().toString());
        tap(popup(), R.string.lb_search_web);
        assertEquals("http://search.yahoo.com/search?p=gạo", shadowOf(r).getNextStartedActivity().getData().toString());
    }

    @Test
    public void endOfBookRatingProgressAndReopen() throws Exception {
        List<Map<String, String>> status = new ArrayList<>();
        // records what the reader sends for the challenge status
        server.route("URL_CHALLENGE_STATUS", p -> { status.add(p); return StubServer.ok(); });
        RenderActivity r = open();
        // This time the first chapter is laid out as a single page. Only the page count of the
        // last chapter matters to the test.
        laidOut(r, 1);
        tap(r, R.string.lb_toc);
        ListView toc = list(r, R.id.lvTOC);
        shadowOf(toc).performItemClick(texts(toc).indexOf("Chương 3: Hoa rụng"));
        laidOut(r, 2);
        swipe(r, true);
        // Swipes go on past the last page until the rating dialog, the one with the stars view,
        // appears.
        waitFor(() -> {
            swipeOnce(web(r), true);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rate_stars) != null;
        });
        Dialog rating = ShadowDialog.getLatestDialog();
        waitFor(() -> status.size() == 1);
        assertEquals(BOOK, status.get(0).get("book_id"));
        // Reaching the end reports the book as fully read, exactly once.
        assertEquals("100", status.get(0).get("percent"));
        ((RatingBar) rating.findViewById(R.id.rate_stars)).setCount(4);
        ((TextView) rating.findViewById(R.id.txtRatingComment)).setText("Hay lắm");
        rating.findViewById(R.id.btDang).performClick();
        // Posting the rating closes the reader. The comment is then the newest one in the server's
        // list.
        waitFor(r::isFinishing);
        Map<String, Object> comment = server.db.comments.get(server.db.comments.size() - 1);
        assertEquals("Hay lắm", comment.get("comment"));
        assertEquals("4", comment.get("rating"));
        assertEquals(BOOK, comment.get("ebook_id"));

        reader.pause().stop().destroy();
        // The reading position is stored when the reader closes, so the test waits for the server
        // to record it before reopening.
        waitFor(() -> member.books.get(BOOK).readPercent == 100);
        RenderActivity again = open();
        laidOut(again, 2);
        // Reopening resumes at the last place read: chapter index 2, page 1.
        assertEquals(2, web(again).getCurrentChapterIndex());
        assertEquals(1, web(again).getCurrentPage());
    }

    @Test
    public void opensBookAndTurnsPages() throws Exception {
        RenderActivity r = open();
        String html = shadowOf(web(r)).getLastLoadDataWithBaseURL().data;
        // The chapter HTML embeds the page's script from the app's assets.
        assertTrue(html, html.contains("Cây gạo đầu đình") && html.contains("file:///android_asset/Main.js"));
        laidOut(r, 2);
        swipe(r, true);
        assertEquals(1, web(r).getCurrentPage());
        swipe(r, true);
        // A swipe on the last of two pages moves to the next chapter, which then loads and is laid
        // out with one page.
        assertEquals(1, web(r).getCurrentChapterIndex());
        laidOut(r, 1);
        assertTrue(shown.toString(), ((ShadowWebView.LoadDataWithBaseURL) shown).data.contains("Mùa nước lên"));
    }
}
