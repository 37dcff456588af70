/*
 * These tests run the settings tab as a user would, each with a fresh member registered on the
 * stub server and a phone whose Android id is "phone-1". Most start with settings(), which logs in
 * through LoginActivity and then builds SettingActivity the way the tab host would. The tests then
 * click views, fill dialogs, and wait on toasts, list contents or the member's records on the
 * server. A few change the komo.server system property to make the server unreachable, and they
 * restore it in a finally block so later calls reach the stub again. Static helpers pass views,
 * dialogs and activities from step to step.
 */
package com.sytarix.komo;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytarix.adapter.TransactionHistoryAdapter;
import com.sytarix.model.ChallengeModel;
import com.sytarix.model.CommentModel;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.TransHistory;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab as a user runs it: account, password, language, devices, history, comments, challenge, coupon, log out. */
public class SettingsTest extends AppTest {
    Db.Member member;

    /** A touched phone with an id, and a member of the server. */
    @Before
    public void memberOnAPhone() {
        // Touch mode and a fixed Android id give each test the same phone. "phone-1" is the key
        // later looked up in member.devices.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        member = server.db.register("an" + System.nanoTime() + "@mail.vn", "secret1", "Nguyễn Văn An");
    }

    static TabMainActivity logIn(LoginActivity login, String email, String password) throws Exception {
        type(login.getWindow().getDecorView(), R.id.txtEmail, email);
        type(login.getWindow().getDecorView(), R.id.txtPassword, password);
        tap(login.getWindow().getDecorView(), login.getString(R.string.la_login_button));
        // Returns the activity the login opens, which must be TabMainActivity.
        return next(login, TabMainActivity.class);
    }

    /** Logs the member in and opens the settings tab as the TabHost would. */
    SettingActivity settings() throws Exception {
        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), member.email, member.password);
        return settingsTab();
    }

    static SettingActivity settingsTab() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The settings layout may fill in after setup, so the test waits for the name view.
        waitFor(() -> s.findViewById(R.id.txtName) != null);
        return s;
    }

    /** Taps the clickable view below v showing the text. */
    static void tap(View v, String text) {
        View f = find(v, text);
        // performClick returns true only when a click listener handled the click, so a view that
        // merely shows the text does not pass.
        assertTrue(text, f != null && f.performClick());
    }

    static String text(View root) {
        // The texts are joined with "|". This lets checks such as "Ngôn ngữ|English" also check
        // that the two texts sit next to each other.
        return String.join("|", texts(root));
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown is false if the view or any of its parents is hidden.
        return v != null && v.isShown();
    }

    /** A call of the server's staff (not of the app). */
    static void staff(String call, String... kv) {
        // Calls the stub server's staff API directly, with key-value pairs taken two at a time. A
        // list of odd length fails on its last key.
        Handler h = new Handler(server.baseUrl() + "api/" + call);
        for (int i = 0; i < kv.length; i += 2) h.addNameValuePair(kv[i], kv[i + 1]);
        // The call must succeed and return error code "0".
        assertTrue(h.execute() && "0".equals(h.getValue("error_code")));
    }

    @Test
    public void settingsShowTheAccountOrAskToLogIn() throws Exception {
        SettingActivity none = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Without a logged-in member, the tab asks the user to log in. Answering yes opens
        // LoginActivity, and the next line logs in from there.
        assertEquals(none.getString(R.string.msg_need_login), ((TextView) dialog().findViewById(R.id.tvTitle)).getText().toString());
        dialog().findViewById(R.id.btnYes).performClick();
        server.db.setBalance(member.id, 150000);
        logIn(next(none, LoginActivity.class), member.email, member.password);
        String t = text(settingsTab().getWindow().getDecorView());
        // A balance of 150000 shows as "150.000đ", with a dot between thousands.
        assertTrue(t, t.contains("Nguyễn Văn An") && t.contains(member.email) && t.contains("150.000đ") && t.contains("1.0"));
    }

    @Test
    public void rateAppWithoutAnAppStoreKeepsTheSettingsOpen() throws Exception {
        SettingActivity s = settings();
        // With activity checking on, starting an intent that no installed app resolves throws. The
        // settings screen must survive that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        s.findViewById(R.id.layoutRateApp).performClick();
        assertFalse(s.isFinishing());
    }

    @Test
    public void changePasswordChecksOldAndNewOnesAndNextLogInNeedsIt() throws Exception {
        SettingActivity s = settings();
        s.findViewById(R.id.layoutChangePass).performClick();
        View d = dialog();
        type(d, R.id.txtOldPass, "wrong");
        type(d, R.id.txtNewPass, "newpass1");
        type(d, R.id.txtNewPassConfirm, "newpass1");
        d.findViewById(R.id.btChangePass).performClick();
        waitToast("Mật khẩu cũ không đúng.");
        type(d, R.id.txtOldPass, "secret1");
        type(d, R.id.txtNewPassConfirm, "newpass2");
        d.findViewById(R.id.btChangePass).performClick();
        // A mismatched confirmation is caught before any server call, so its toast is already the
        // latest one.
        assertEquals("Mật khẩu lặp lại không đúng", ShadowToast.getTextOfLatestToast());
        type(d, R.id.txtNewPassConfirm, "newpass1");
        d.findViewById(R.id.btChangePass).performClick();
        waitToast("Đổi mật khẩu thành công.");
        // Calls signed with the member's credentials go on working after the change.
        assertNotNull("calls signed with the password go on", TransHistory.getTransactionHistory(0));

        // Clearing the session lets the new LoginActivity start with no member logged in.
        SessionInfo.memberid = "";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.txtEmail, member.email);
        type(login.getWindow().getDecorView(), R.id.txtPassword, "secret1");
        tap(login.getWindow().getDecorView(), login.getString(R.string.la_login_button));
        waitToast("Wrong password");
        logIn(login, member.email, "newpass1");
    }

    @Test
    public void languageSwitchesTheScreens() throws Exception {
        SettingActivity s = settings();
        s.findViewById(R.id.layoutLanguage).performClick();
        waitFor(() -> text(s.getWindow().getDecorView()).contains("Ngôn ngữ|English"));
        HotHotActivity h = Robolectric.buildActivity(HotHotActivity.class).setup().get();
        assertEquals("Tin nóng", ((TextView) h.findViewById(R.id.tvTitle)).getText().toString());
        s.findViewById(R.id.layoutLanguage).performClick();
        waitFor(() -> text(s.getWindow().getDecorView()).contains("Language|Tiếng Việt"));
    }

    @Test
    public void devicesDeactivateOneAndThisOneLogsOut() throws Exception {
        Db.Device tab = new Db.Device();
        tab.id = "tablet-2";
        tab.name = "Galaxy Tab";
        tab.os = "Android";
        tab.osVer = "9";
        member.devices.put(tab.id, tab);
        SettingActivity s = settings();
        s.findViewById(R.id.layoutDevice).performClick();
        // Waits for three rows: the tablet added above and this phone, with rows counted as
        // ListView children.
        waitFor(() -> s.findViewById(R.id.listDevice) != null && ((ListView) s.findViewById(R.id.listDevice)).getChildCount() == 3);
        ListView l = s.findViewById(R.id.listDevice);
        assertTrue(text(l.getChildAt(0)).contains("Galaxy Tab (Android 9)"));
        // This phone's row is built from the device's model and OS version.
        assertTrue(text(l.getChildAt(1)).contains(Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")"));
        // a screen opened and closed meanwhile leaves the settings screen showing its own loading dialog
        Robolectric.buildActivity(BookLibraryNewActivity.class).setup().destroy();
        l.getChildAt(0).findViewById(R.id.toggleActive).performClick();
        // The dialog for the deactivation belongs to the settings screen, even though another
        // screen has been created and destroyed in the meantime.
        assertSame(s, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        waitToast(s.getString(R.string.setting_device_item_message_cancel_ok));
        assertFalse(tab.active);
        l.getChildAt(1).findViewById(R.id.toggleActive).performClick(); // this phone, logged in second
        dialog().findViewById(R.id.btnYes).performClick();
        next(s, LoginActivity.class);
        assertFalse(member.devices.get("phone-1").active);
        // Deactivating this phone logs out: LoginActivity opens, the server marks the device
        // inactive and the saved member id is cleared.
        assertEquals("", Common.readPreferences(s, "member_id", ""));
    }

    /** Opens the transaction history of a member who bought a book on each of the last days, once its first page shows. */
    private SettingActivity history(int days) throws Exception {
        for (int i = 0; i < days; i++) {
            Db.Trans t = new Db.Trans();
            // Purchase i is dated i days before now, in seconds, with an amount of -1000·(i+1).
            // For example, day 2 costs -3000.
            t.time = System.currentTimeMillis() / 1000 - i * 86400;
            t.amount = -1000 * (i + 1);
            t.type = "mua";
            t.description = "Sách số " + i;
            member.transactions.add(t);
        }
        SettingActivity s = settings();
        s.findViewById(R.id.lishSuGiaoDich).performClick();
        // Waits for more than one row, so the first page has arrived and the list shows more than
        // the footer alone.
        waitFor(() -> s.findViewById(R.id.listHistory) != null && ((ListView) s.findViewById(R.id.listHistory)).getAdapter().getCount() > 1);
        return s;
    }

    @Test
    public void transactionHistoryShowsPurchasesAndTheNextPageOnScroll() throws Exception {
        SettingActivity s = history(12);
        ListView l = s.findViewById(R.id.listHistory);
        // With 12 purchases, the first page holds ten rows plus the footer. Scrolling to row 10
        // then loads the last two, for 13 in all.
        assertEquals(11, l.getAdapter().getCount()); // ten days and the footer
        // The newest row is today's purchase, with its type, description and amount of -1000 shown
        // as "-1.000đ".
        waitFor(() -> l.getChildCount() > 0 && text(l.getChildAt(0)).contains("Purchase|Sách số 0|-1.000đ"));
        l.setSelection(10);
        waitFor(() -> l.getAdapter().getCount() == 13);
        l.setSelection(12);
        waitFor(() -> text(l).contains("Sách số 11"));
    }

    @Test
    public void transactionHistoryLoadsOnePageAtATimeAndPullStartsItAgain() throws Exception {
        SettingActivity s = history(25);
        ListView l = s.findViewById(R.id.listHistory);
        SwipeRefreshLayout swipe = s.findViewById(R.id.swipeRefresh);
        // The wrapped adapter counts only the loaded rows, with no footer, so page sizes can be
        // compared directly.
        TransactionHistoryAdapter a = (TransactionHistoryAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
        // the list's end shows while the finger moves on: the scroll callback comes again and again, one page loads
        atTheEnd(l, 10);
        waitFor(() -> a.getCount() == 20);
        settle();
        // After settling, the count is still 20: the repeated scroll callbacks loaded only one
        // extra page.
        assertEquals(20, a.getCount());

        // pulled down while the next page still loads: the list starts again from the newest day, in order
        atTheEnd(l, 20);
        pull(swipe);
        // Waits until the refresh ends and no more than one page is listed.
        waitFor(() -> !swipe.isRefreshing() && a.getCount() <= 20);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today, a.getLstHistory().get(0).transaction_date);
        java.util.Set<String> days = new java.util.HashSet<>();
        // There is one purchase per day, so a repeated date would mean a row was listed twice.
        for (TransHistory h : a.getLstHistory()) assertTrue(h.transaction_date, days.add(h.transaction_date));
        settle();

        // a pull without the server stops spinning and says so
        System.setProperty("komo.server", "http://127.0.0.1:1/");
        try {
            pull(swipe);
            waitToast(s.getString(R.string.text_nointernet));
        } finally {
            System.setProperty("komo.server", server.baseUrl());
        }
        // The refresh indicator must stop even though the request failed.
        assertFalse(swipe.isRefreshing());
    }

    /** Shows the row at the list's end and lets the list tell its scroll listener three times before anything else runs. */
    static void atTheEnd(ListView l, int row) {
        // Selects the given row, and the list is measured and laid out again at its own size so
        // that the row counts as visible.
        l.setSelection(row);
        l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
        l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
        // The list must end on its last position, the footer, because loading the next page needs
        // this.
        assertTrue(l.getLastVisiblePosition() == l.getCount() - 1);
        // Repeats the list's scroll callback without scrolling, as happens while a finger moves
        // over the list.
        ReflectionHelpers.callInstanceMethod(l, "invokeOnItemScrollListener");
        ReflectionHelpers.callInstanceMethod(l, "invokeOnItemScrollListener");
    }

    /** Lets what is still loading arrive. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        // Waits a fixed half second, so that late responses arrive before the next check.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void commentsSendReadTheReplyAndTheTabCountsNewReplies() throws Exception {
        SettingActivity s = settings();
        s.findViewById(R.id.layoutComment).performClick();
        waitFor(() -> s.findViewById(R.id.txtFeedbackContent) != null);
        type(s.getWindow().getDecorView(), R.id.txtFeedbackContent, "Sách bị lỗi phông chữ");
        s.findViewById(R.id.btnSendFeedback).performClick();
        waitToast(s.getString(R.string.comment_create_send_ok));
        // Sending feedback adds it to the comments list.
        waitFor(() -> text(s.findViewById(R.id.listComment)).contains("Sách bị lỗi phông chữ"));

        s.findViewById(R.id.btWriteComment).performClick();
        waitFor(() -> s.findViewById(R.id.btSend) != null);
        type(s.getWindow().getDecorView(), R.id.txtTitle, "Góp ý");
        type(s.getWindow().getDecorView(), R.id.txtComment, "Thêm sách nói");
        s.findViewById(R.id.btSend).performClick();
        waitFor(() -> s.findViewById(R.id.listComment) != null && text(s.findViewById(R.id.listComment)).contains("Góp ý|Thêm sách nói"));
        // The staff reply goes to the first comment in the member's list on the server.
        staff("STAFF_COMMENT_REPLY", "comment_id", new CommentModel(member.id).getListComments().get(0).id, "reply", "Cảm ơn bạn, đã sửa.");
        TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        // A new TabMainActivity counts the one unread reply on its comments badge.
        waitFor(() -> "1".equals(tabs.mBadgeViewComment.getText().toString()));
        assertEquals(View.VISIBLE, tabs.mBadgeViewComment.getVisibility());
        SettingActivity s2 = settingsTab();
        waitFor(() -> s2.badgeViewComment != null && s2.badgeViewComment.isShown());
        s2.findViewById(R.id.layoutComment).performClick();
        // Reading the reply, shown with a "KOMO: " prefix, clears the badge on the TabMainActivity
        // created above.
        waitFor(() -> s2.findViewById(R.id.listComment) != null && text(s2.findViewById(R.id.listComment)).contains("KOMO: Cảm ơn bạn, đã sửa."));
        assertEquals(View.GONE, tabs.mBadgeViewComment.getVisibility());

        // a pull without the server keeps the comments on screen, to pull again
        SwipeRefreshLayout swipe = s2.findViewById(R.id.swipeRefresh);
        System.setProperty("komo.server", "http://127.0.0.1:1/");
        try {
            pull(swipe);
            waitFor(() -> !swipe.isRefreshing());
        } finally {
            System.setProperty("komo.server", server.baseUrl());
        }
        // After the failed pull, the comments loaded earlier are still on screen and the
        // no-connection toast is the latest one.
        assertTrue(shown(s2, R.id.listComment) && text(s2.findViewById(R.id.listComment)).contains("KOMO: Cảm ơn bạn, đã sửa."));
        assertEquals(s2.getString(R.string.text_nointernet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingChallengeCreateCancelAndCloseWhenMet() throws Exception {
        Db.Owned o = new Db.Owned();
        o.bookId = "101";
        o.type = "B";
        // The book counts as owned from now, so it can count toward a challenge started after
        // this.
        o.from = System.currentTimeMillis() / 1000;
        member.books.put(o.bookId, o);
        SettingActivity s = settings();
        s.findViewById(R.id.layoutChallenge).performClick();
        waitFor(() -> shown(s, R.id.layoutNoChallenge));
        startChallenge(s, "2");
        // A new challenge with a target of 2 reports 0 books read out of 2.
        assertEquals(s.getString(R.string.setting_challenge_read_message, "0", "2"), ((TextView) s.findViewById(R.id.txtChallengeResult)).getText().toString());
        s.findViewById(R.id.btnDeclaimChallenge).performClick();
        dialog().findViewById(R.id.btnYes).performClick();
        waitFor(() -> shown(s, R.id.layoutNoChallenge));

        startChallenge(s, "1");
        // Reports book 101 as fully read, which completes a challenge with a target of one book.
        ChallengeModel.updateReadBookStatus(101, 100); // as the reader sends it at a book's end
        s.findViewById(R.id.btnBack).performClick();
        // Waits until the back button has left the challenge view and the account view shows
        // again.
        waitFor(() -> s.findViewById(R.id.txtChallengeResult) == null && s.findViewById(R.id.txtName) != null);
        s.findViewById(R.id.layoutChallenge).performClick();
        // Reopening the challenge loads the read book and offers to finish the challenge.
        waitFor(() -> shown(s, R.id.btnFinishChallenge));
        assertTrue(text(s.findViewById(R.id.layoutReadItems)).contains("Mùa hoa gạo đỏ"));
        s.findViewById(R.id.btnFinishChallenge).performClick();
        dialog().findViewById(R.id.btnYes).performClick();
        waitFor(() -> shown(s, R.id.layoutNoChallenge));
    }

    static void startChallenge(SettingActivity s, String target) throws Exception {
        s.findViewById(R.id.btnStartChallenge).performClick();
        View d = dialog();
        type(d, R.id.txtTarget, target);
        // The challenge dialog's OK button has the id btnCoupon_OK, and it is clicked under that
        // id.
        d.findViewById(R.id.btnCoupon_OK).performClick();
        waitFor(() -> shown(s, R.id.layoutChallenge));
        assertFalse(shown(s, R.id.layoutNoChallenge));
    }

    @Test
    public void couponIsRefusedWithTheServersMessage() throws Exception {
        SettingActivity s = settings();
        s.findViewById(R.id.layoutCoupon).performClick();
        View d = dialog();
        type(d, R.id.txtCoupon, "KOMO2026");
        d.findViewById(R.id.btnCoupon_OK).performClick();
        waitToast("This coupon code is not valid");
        // The refused coupon leaves the member's balance at 0.
        assertEquals(0, member.balance);
    }

    @Test
    public void logOutDeregistersTheDeviceClearsLocalDataAndOpensLogin() throws Exception {
        SettingActivity s = settings();
        // The account info cached for this member must exist before logging out, so that the check
        // below can see log-out delete it.
        File cache = new File(Common.getStaticDataPath() + member.id + "_account_info.inf");
        waitFor(cache::exists);
        s.findViewById(R.id.layoutDeregister).performClick();
        dialog().findViewById(R.id.btnYes).performClick();
        LoginActivity login = next(s, LoginActivity.class);
        assertFalse(member.devices.get("phone-1").active);
        assertEquals("", Common.readPreferences(s, "member_id", ""));
        waitFor(() -> !cache.exists());
        logIn(login, member.email, member.password);
        // Logging in again marks this phone's device record active again.
        assertTrue("logging in again registers the phone again", member.devices.get("phone-1").active);
    }
}
