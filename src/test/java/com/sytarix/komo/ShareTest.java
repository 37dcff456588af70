/*
 * Drives the share screens end to end under Robolectric against the local test server. The setup
 * method registers a member who owns one book and makes that member the current session. Each test
 * then opens a share screen, either from the library's long-press menu or directly as the reader
 * does. It checks what reaches the TwitterApi tweet list, the Facebook request log or the Google+
 * intent. The Twitter tests sign in by fetching the web view's last loaded page with Jsoup,
 * submitting its form and handing the redirect to the web view's client. The member must be in the
 * session before the offline book list is read, hence the order of steps in setup.
 */
package com.sytarix.komo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarix.book.BookDetail;
import com.sytarix.book.BookManager;
import com.sytarix.model.SessionInfo;
import com.google.android.gms.plus.PlusShare;
import com.sytarix.util.Common;
import com.sytarix.util.MyListView;
import com.sytarix.util.TwitterUtil;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.FormElement;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubserver.Covers;
import stubserver.Db;
import stubserver.TwitterApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a book from the library and a passage from the reader. */
public class ShareTest extends AppTest {

    private Application app;
    /**
     * The member's only offline book; every expected share URL, name and tweet text in these tests
     * is built from it.
     */
    private BookDetail book;

    /** A logged-in member with one book in the offline list; a fresh process (no Twitter client yet). */
    @Before
    public void member() {
        app = RuntimeEnvironment.getApplication();
        Covers.startPort80();
        // Registering the member and adding the owned book under the database's lock makes both
        // appear together to any other code that takes the same lock.
        synchronized (server.db) {
            // The nanoTime suffix gives each test a new e-mail, so registration never collides
            // with a member left by an earlier test.
            Db.Member m = server.db.register("share" + System.nanoTime() + "@example.com", "secret", "Share");
            Db.Owned o = new Db.Owned();
            o.bookId = "101";
            o.type = "B";
            m.books.put(o.bookId, o);
            // The session takes the new member's id and private key, so the app's requests act as
            // this member and the offline list holds book 101.
            SessionInfo.memberid = m.id;
            SessionInfo.privatekey = m.privateKey;
        }
        book = BookManager.getListBookOffline(app).get(0);
        // Without this reset, a sign-in kept by an earlier test would make the first Post skip the
        // web page that postSigningIn waits for.
        TwitterUtil.getInstance().reset();
    }

    /** As the reader's share menu starts a share screen (the book was selected when the reader opened it). */
    private <T extends ShareActivity> T open(Class<T> cls, String sharedText) {
        // The selected book must be set before the activity is built, because setup runs the
        // activity's creation at once.
        BookManager.getInstance().setSelectEpub(book);
        Intent i = new Intent(app, cls).putExtra("epubId", book.getId()).putExtra("sharedtext", sharedText);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Taps Post, then signs in on the web page shown, as the user in the web view would. */
    private void postSigningIn(ShareTwitterAcitvity a) throws Exception {
        a.findViewById(R.id.btnRight).performClick();
        WebView web = a.findViewById(R.id.twitter_webview);
        // The sign-in page is loaded only after Post has started the sign-in, so the test waits
        // until the web view has recorded a URL before fetching it.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        FormElement form = (FormElement) Jsoup.connect(shadowOf(web).getLastLoadedUrl()).get().selectFirst("form");
        form.selectFirst("input[name='session[username_or_email]']").val("komoreader");
        form.selectFirst("input[name='session[password]']").val("tw-pass");
        // Redirects are not followed, so the Location header can be passed to the web view's
        // client by hand; the shadow web view only records URLs and loads nothing.
        Connection.Response r = form.submit().followRedirects(false).execute();
        // the page sends the browser on to the app's callback address, which the web view hands to its client
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, r.header("Location")));
        // The screen finishing is what marks the post as done.
        waitFor(a::isFinishing);
    }

    @Test
    public void shareBookToTwitterFromLibraryThenLogOut() throws Exception {
        ShareTwitterAcitvity a = next(shareFromLibrary(R.id.menuShareTwitter), ShareTwitterAcitvity.class);
        ImageView cover = a.findViewById(R.id.imgCover);
        // The cover comes from the server started on port 80 in setup; waiting for a bitmap means
        // the tweet can carry the image.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        TextView count = a.findViewById(R.id.txtWordCount);
        String before = count.getText().toString();
        ((EditText) a.findViewById(R.id.edtComment)).setText("Rất hay");
        // The counter's digits are the characters left. Typing the 7-character comment lowers that
        // number by 7, so a counter reading 110 must then read 103, with the rest of its text
        // unchanged.
        int left = Integer.parseInt(before.replaceAll("\\D", ""));
        assertEquals(before.replace(String.valueOf(left), String.valueOf(left - 7)), count.getText().toString());

        // Counting tweets first lets the checks find this post at index n, whatever earlier tests
        // have posted.
        int n = TwitterApi.tweets.size();
        postSigningIn(a);
        assertEquals(n + 1, TwitterApi.tweets.size());
        TwitterApi.Tweet t = TwitterApi.tweets.get(n);
        assertEquals(book.getName() + " (" + book.getShareUrl() + ")\nRất hay", t.text);
        assertEquals("komoreader", t.screenName);
        assertNotNull(t.media);
        // Bytes 1 to 3 of a PNG file spell PNG, so this confirms the attached media is the cover
        // image.
        assertEquals("PNG", new String(t.media, 1, 3, StandardCharsets.ISO_8859_1)); // the cover
        assertEquals("Bạn đã chia sẻ nội dung thành công.", ShadowToast.getTextOfLatestToast());

        // next time (same extras) the kept sign-in posts at once
        a = open(ShareTwitterAcitvity.class, "");
        a.findViewById(R.id.btnRight).performClick();
        waitFor(a::isFinishing);
        assertEquals(n + 2, TwitterApi.tweets.size());
        assertEquals("komoreader", TwitterApi.tweets.get(n + 1).screenName);

        // and the screen offers to log out of Twitter
        a = open(ShareTwitterAcitvity.class, "");
        Button logout = a.findViewById(R.id.btnLeft);
        assertEquals(a.getString(R.string.logout_twitter), logout.getText().toString());
        logout.performClick();
        assertTrue(a.isFinishing());
        // The default of true makes this fail if logging out never wrote the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(ShareTwitterAcitvity.PREFERENCE_TWITTER_IS_LOGGED_IN, true));
    }

    @Test
    public void shareSelectedTextFromReaderToTwitter() throws Exception {
        // The passage grows to at least 200 characters, more than a 140-character tweet can hold
        // next to the title and link.
        StringBuilder passage = new StringBuilder();
        while (passage.length() < 200) passage.append("Gió thổi qua những mái nhà cũ. ");
        ShareTwitterAcitvity a = open(ShareTwitterAcitvity.class, passage.toString());
        String kept = ((EditText) a.findViewById(R.id.edtComment)).getText().toString();
        // The comment box must keep a non-empty opening part of the passage rather than reject it.
        assertTrue(kept.length() > 0 && passage.toString().startsWith(kept));

        int n = TwitterApi.tweets.size();
        postSigningIn(a);
        String text = TwitterApi.tweets.get(n).text;
        assertEquals(book.getName() + " (" + book.getShareUrl() + ")\n" + kept, text);
        // The title, link, newline and kept text together fit in 140 characters, which with a
        // passage of 200 or more shows it was cut.
        assertTrue(text.length() <= 140);
    }

    @Test
    public void declinedTwitterSignInClosesTheSignInPage() throws Exception {
        ShareTwitterAcitvity a = open(ShareTwitterAcitvity.class, "");
        a.findViewById(R.id.btnRight).performClick();
        WebView web = a.findViewById(R.id.twitter_webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // the user cancels on the sign-in page, which sends the browser back without a verifier
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Common.TWITTER_CALLBACK_URL + "?denied=x"));
        View page = a.findViewById(R.id.layoutTwitter);
        // A denial hides the sign-in layout but leaves the screen open.
        waitFor(() -> page.getVisibility() == View.GONE);
        assertFalse(a.isFinishing());
    }

    @Test
    public void shareBookToFacebookSendsCommentAndLinkAfterLogIn() throws Exception {
        ShareFacebookActivity a = next(shareFromLibrary(R.id.menuShareFB), ShareFacebookActivity.class);
        ((EditText) a.findViewById(R.id.edtComment)).setText("Nên đọc");
        a.findViewById(R.id.btnRight).performClick();
        // the SDK's login screen answers that the user logged in
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        // Feeding back RESULT_OK with no data completes the login the screen started for a result.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The first entry under the Request log tag holds the Graph request's method, path and
        // parameters; each parameter is checked as a substring, with the whole entry as the
        // failure message.
        String sent = ShadowLog.getLogsForTag("Request").get(0).msg;
        assertTrue(sent, sent.startsWith("POST me/feed"));
        for (String v : new String[]{"message=Nên đọc", "link=" + book.getShareUrl(), "name=" + book.getName(), "picture=" + book.getFixedUrl()})
            assertTrue(sent, sent.contains(v));
        // the Graph API is out of reach here: the screen says so and keeps the comment
        assertEquals(a.getString(R.string.error_share_book_info), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void shareBookToGooglePlusFromLibraryMenu() throws Exception {
        BookLibraryNewActivity lib = shareFromLibrary(R.id.menuShareGPlus);
        // Google+ has no share screen of its own: the library starts an intent aimed at the
        // Google+ package, with the book's share URL as the content URL.
        Intent share = shadowOf(lib).getNextStartedActivityForResult().intent;
        assertEquals(PlusShare.GOOGLE_PLUS_PACKAGE, share.getPackage());
        assertEquals("text/plain", share.getType());
        assertEquals(book.getShareUrl(), share.getStringExtra(PlusShare.EXTRA_CONTENT_URL));
    }

    /** Opens the library, long-presses the book, picks Share and then the network's button. */
    private BookLibraryNewActivity shareFromLibrary(int network) throws Exception {
        BookLibraryNewActivity lib = Robolectric.buildActivity(BookLibraryNewActivity.class).setup().get();
        MyListView<?> list = find(lib.getWindow().getDecorView(), MyListView.class);
        waitFor(() -> list.getItemCount() > 0);
        // The library shows either a list or a grid; the long press goes to whichever is in use.
        AbsListView items = list.isShowList() ? list.listView : list.gridView;
        int first = items instanceof ListView ? ((ListView) items).getHeaderViewsCount() : 0; // the list's header comes first
        // Position and id are both the header count, which is the first book.
        items.getOnItemLongClickListener().onItemLongClick(items, null, first, first);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lstMenuOptions);
        // Every entry whose text equals the share label is clicked; the network chooser then
        // becomes the latest dialog.
        for (int i = 0; i < options.getCount(); i++)
            if (lib.getString(R.string.dropmenu_share).equals(options.getItemAtPosition(i)))
                options.performItemClick(null, i, i);
        ShadowDialog.getLatestDialog().findViewById(network).performClick();
        return lib;
    }

    /**
     * Searches the view tree depth first, root included, and returns the first view of the class,
     * or null when none matches.
     */
    static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }
}
