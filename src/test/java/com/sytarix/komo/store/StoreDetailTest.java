/*
 * Tests the store's book page against the test server: each test registers a member through logIn
 * when one is needed, opens a book with openBook, then taps buttons and checks the screen or the
 * member's records in server.db. The static store field holds the activity that openBook built
 * last, and tap and the payment tests read it. So openBook must run before tap. dialog and
 * dialogText read whichever dialog was shown last. StorePaymentTest reuses these helpers.
 */
package com.sytarix.komo.store;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sytarix.komo.AppTest;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.BookStoreTestActivity;
import com.sytarix.komo.BuyingActivity;
import com.sytarix.komo.LoginActivity;
import com.sytarix.komo.R;
import com.sytarix.model.Login;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book page of the store: what it shows, its links, the free book and the login prompt. */
public class StoreDetailTest extends AppTest {
    /**
     * Static so that tap and StorePaymentTest can reach the activity that openBook built last.
     */
    static BookStoreActivity store;
    /**
     * Counts logIn calls, so no two calls in one run register the same address.
     */
    static int users;

    /** A new member with this balance, logged in by the app's Login model and saved as the login screen saves it. */
    static Db.Member logIn(long balance) {
        String email = "reader" + (++users) + "@example.com";
        // Each member gets a separate account in server.db, so balances and books never carry over
        // from one test to the next.
        Db.Member m = server.db.register(email, "secret", "Reader");
        server.db.setBalance(m.id, balance);
        Login login = new Login(email, "secret", "device-1");
        // The login must succeed before its handler holds the values copied below.
        assertEquals("", login.doLogin());
        Context c = RuntimeEnvironment.getApplication();
        // These four values, under these keys, are what SessionInfo reads back; the two asserts
        // after them check that it finds the login.
        Common.savePreferences(c, "encrypted_username", login.handler.getValue("username"));
        Common.savePreferences(c, "encrypted_password", login.handler.getValue("password"));
        Common.savePreferences(c, "member_id", login.handler.getValue("member_id"));
        Common.savePreferences(c, "private_key", login.handler.getValue("private_key"));
        assertTrue(SessionInfo.isLoggedIn(c));
        assertNotNull(SessionInfo.restriveAccountInfo());
        return m;
    }

    /** Opens the store and taps the book with this title in its home page, then waits for its page. */
    static BookStoreActivity openBook(String title) throws Exception {
        // setup runs the activity through create, start and resume, so its home page begins
        // loading at once.
        store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        waitFor(() -> findShown(store.getWindow().getDecorView(), title) != null);
        View v = findShown(store.getWindow().getDecorView(), title);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
        // Waiting for the button row as well lets later taps on btnBuy, btnRent or btnSubscriber
        // reach views that are shown.
        waitFor(() -> store.detailFragment.isVisible() && store.findViewById(R.id.layoutButtons).isShown());
        return store;
    }

    /**
     * Depth-first search that returns the first TextView, Buttons included, whose whole text
     * equals text and which is shown with all its ancestors; returns null when none matches.
     */
    static View findShown(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findShown(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static Dialog dialog() {
        // The last dialog shown, even if it has since been closed; tests that need an open one
        // check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        // Throws NullPointerException if no dialog has been shown yet.
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    static void tap(int id) {
        store.findViewById(id).performClick();
    }

    @Test
    public void detailShowsBookAndBackReturnsToList() throws Exception {
        // A comment record for book 101, the id that the buy test in StorePaymentTest also uses
        // for this title.
        Map<String, Object> review = new HashMap<>(); // a reader's rating sent from the book's end
        for (String[] kv : new String[][]{{"id", "1"}, {"member_id", "1"}, {"comment", "Đọc một mạch"}, {"title", ""},
                {"rating", "5"}, {"ebook_id", "101"}, {"user_full_name", "Lan"}, {"ngay_tao", "01/12/2026"}})
            review.put(kv[0], kv[1]);
        // The list is changed only while holding server.db's lock, so code that reads comments
        // under the same lock never sees it half changed.
        synchronized (server.db) {
            server.db.comments.add(review);
        }
        openBook("Mùa hoa gạo đỏ");
        String shown = texts(store.findViewById(R.id.main_fragment_container)).toString();
        // Checks the title, the price, two of the book's texts and the review added above, all in
        // one page.
        for (String s : new String[]{"Mùa hoa gạo đỏ", "65.000đ", "Một mùa hè ở làng ven sông", "Giọng kể trong trẻo", "Đọc một mạch"})
            assertTrue(s + " in " + shown, shown.contains(s));
        // The cover flow must hold other books besides this one.
        assertTrue(((ViewGroup) store.findViewById(R.id.fancyCoverFlow)).getChildCount() > 1);
        tap(R.id.btnBack);
        waitFor(() -> store.storeFragment.isVisible());
        assertTrue(!store.detailFragment.isVisible());
    }

    @Test
    public void authorOpensTheAuthorsBooks() throws Exception {
        openBook("Mùa hoa gạo đỏ");
        TextView authors = store.findViewById(R.id.txtAuthors);
        ((Spanned) authors.getText()).getSpans(0, authors.length(), ClickableSpan.class)[0].onClick(authors);
        waitFor(() -> store.bookGridFragment.isVisible() && findShown(store.bookGridFragment.getView(), "Chuyện làng Đông") != null);
        // A book by another author must not be in the grid, so it lists this author's books only.
        assertEquals(null, findShown(store.bookGridFragment.getView(), "Bến sông chiều"));
    }

    @Test
    public void freeBookGoesToTheMembersBooks() throws Exception {
        // Balance 0 is enough: a free book costs nothing, and no confirm dialog comes before it is
        // added.
        Db.Member m = logIn(0);
        openBook("Bến sông chiều");
        tap(R.id.btnBuy);
        waitFor(() -> m.books.containsKey("102"));
        // F marks a free book; the other tests expect B for bought and R for rented.
        assertEquals("F", m.books.get("102").type);
    }

    @Test
    public void buyWithoutAccountAsksToLogIn() throws Exception {
        openBook("Mùa hoa gạo đỏ");
        tap(R.id.btnBuy);
        assertTrue(dialogText(), dialogText().contains(store.getString(R.string.msg_need_login)));
        dialog().findViewById(R.id.btnYes).performClick();
        next(store, LoginActivity.class);
    }

    @Test
    public void buyingAndTestStoreScreensStart() {
        // the shop page signs in without putting the stored values in its address
        Common.savePreferences(RuntimeEnvironment.getApplication(), "encrypted_password", "a+b/c=");
        BuyingActivity buying = Robolectric.buildActivity(BuyingActivity.class).setup().get();
        String url = shadowOf((WebView) buying.findViewById(R.id.buying_webview)).getLastLoadedUrl();
        // A null URL passes as well, since then nothing was loaded with the stored values in it.
        assertTrue(url, url == null || !url.contains("pwd"));
        // Only checks that the test store screen starts without throwing.
        Robolectric.buildActivity(BookStoreTestActivity.class).setup();
    }
}
