/*
 * Tests paying from the book page: buying, renting, the subscription and the recharge popup, each
 * with a member that StoreDetailTest.logIn creates with a set balance. Most tests tap a button,
 * answer the dialogs through dialog and yes, and then check the member's record in server.db.
 * rechargePopup is the shared path for the recharge tests: with balance 0, a buy leads to the
 * not-enough-balance dialog and then to the recharge popup. Balances are whole đồng; for example,
 * 100000 minus the 65000 price leaves 35000.
 */
package com.sytarix.komo.store;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sytarix.komo.AppTest;
import com.sytarix.komo.PayWebViewActivity;
import com.sytarix.komo.R;
import com.sytarix.model.SessionInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Db;

import static com.sytarix.komo.store.StoreDetailTest.dialog;
import static com.sytarix.komo.store.StoreDetailTest.dialogText;
import static com.sytarix.komo.store.StoreDetailTest.logIn;
import static com.sytarix.komo.store.StoreDetailTest.openBook;
import static com.sytarix.komo.store.StoreDetailTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying, renting, the subscription and the recharge popup from the book page. */
public class StorePaymentTest extends AppTest {

    static void yes() {
        // Answers yes in whichever dialog was shown last, so it must be called only once that
        // dialog is up.
        dialog().findViewById(R.id.btnYes).performClick();
    }

    /** A member without balance taps buy: the app tells so and offers the recharge popup, which is opened. */
    static Dialog rechargePopup() throws Exception {
        logIn(0);
        openBook("Mùa hoa gạo đỏ");
        tap(R.id.btnBuy);
        // The message is filled in with the member's balance, which is 0 here and so formatted as
        // "0đ".
        assertTrue(dialogText(), dialogText().contains(String.format(
                StoreDetailTest.store.getString(R.string.book_detail_buy_rent_not_enough_balance_message), "0đ")));
        yes();
        // The yes above replaces the message with the recharge popup, now the latest dialog;
        // layoutMethod holds the payment methods.
        Dialog popup = dialog();
        assertTrue(popup.isShowing() && popup.findViewById(R.id.layoutMethod) != null);
        return popup;
    }

    @Test
    public void buyWithoutBalanceOffersRecharge() throws Exception {
        rechargePopup();
    }

    @Test
    public void buyWithBalanceOwnsTheBook() throws Exception {
        Db.Member m = logIn(100000);
        openBook("Mùa hoa gạo đỏ");
        tap(R.id.btnBuy);
        yes();
        waitFor(() -> m.books.containsKey("101"));
        assertEquals("B", m.books.get("101").type);
        // 100000 minus the price of 65000 that the page showed leaves 35000.
        assertEquals(35000, m.balance);
        waitFor(() -> dialogText().contains("Mùa hoa gạo đỏ") && dialog().isShowing());
        // The app's own account info must show the new balance as well, not only the server.
        assertEquals(35000, SessionInfo.accountInfo.getBalanceNumber(), 0);
    }

    @Test
    public void rentForThreeDays() throws Exception {
        Db.Member m = logIn(20000);
        openBook("Chuyện làng Đông");
        tap(R.id.btnRent);
        // Each rent package is a view tagged with its name; Package3 is the three-day package.
        dialog().getWindow().getDecorView().findViewWithTag("Package3").performClick();
        waitFor(() -> dialog().findViewById(R.id.btnYes) != null && dialog().isShowing());
        yes();
        waitFor(() -> m.books.containsKey("103"));
        assertEquals("R", m.books.get("103").type);
        // A 3-day rental lasts 3 × 86400 = 259200 seconds, with 5 seconds allowed either way.
        assertEquals(3 * 86400, m.books.get("103").to - m.books.get("103").from, 5);
        // 20000 minus 5000 means the package cost 15000.
        assertEquals(5000, m.balance);
    }

    @Test
    public void subscriptionNeedsBalance() throws Exception {
        Db.Member m = logIn(10000);
        openBook("Bảy thói quen buổi sáng");
        tap(R.id.btnSubscriber);
        Dialog packages = dialog();
        packages.getWindow().getDecorView().findViewWithTag("Package0").performClick();
        String low = String.format(StoreDetailTest.store.getString(R.string.book_detail_buy_rent_not_enough_balance_message), "10.000đ");
        // Comparing with packages makes sure a new dialog opened, not just the package list; the
        // message shows the balance of 10000.
        waitFor(() -> dialog() != packages && dialogText().contains(low));
        // With too little balance, no subscription is recorded, and the expiry stays 0.
        assertEquals(0, m.subscriberExpiry);

        dialog().findViewById(R.id.btnNo).performClick();
        // The balance is raised on the server only, and the retry must pick up the new amount.
        server.db.setBalance(m.id, 60000);
        tap(R.id.btnSubscriber);
        dialog().getWindow().getDecorView().findViewWithTag("Package0").performClick();
        waitFor(() -> dialogText().contains(StoreDetailTest.store.getString(R.string.book_store_reg_subscriber_success_message)));
        // The expiry is in seconds, so the new subscription must run for more than 29 days from
        // now.
        assertTrue(m.subscriberExpiry > System.currentTimeMillis() / 1000 + 29 * 86400);
        // 60000 minus 10000 means the package cost 50000.
        assertEquals(10000, m.balance);
        yes();
        // Once subscribed, the subscriber button changes to its read label.
        assertEquals(StoreDetailTest.store.getString(R.string.store_detail_button_subscriber_read_label),
                ((TextView) StoreDetailTest.store.findViewById(R.id.btnSubscriber)).getText().toString());
    }

    @Test
    public void cardRechargesAreRefused() throws Exception {
        Dialog popup = rechargePopup();
        View root = popup.getWindow().getDecorView();
        // Each recharge method is a view tagged with its name; this one is paid with a code.
        root.findViewWithTag("komo").performClick();
        ((EditText) popup.findViewById(R.id.txtKomoCode)).setText("1234-5678");
        popup.findViewById(R.id.btnNext).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("could not be charged"));
        // A refused recharge leaves the popup open, so the user can try again.
        assertTrue(popup.isShowing());

        // Clears the first toast, so the wait below sees only the second method's toast.
        ShadowToast.reset();
        root.findViewWithTag("mobi").performClick();
        // The card method needs a carrier chosen, then the card code and serial number.
        popup.findViewById(R.id.radio_Viettel).performClick();
        ((EditText) popup.findViewById(R.id.txtMaThe)).setText("9999");
        ((EditText) popup.findViewById(R.id.txtSerialNumber)).setText("SN1");
        popup.findViewById(R.id.btnNext).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("could not be charged"));
        assertTrue(popup.isShowing());
        // After both refusals, the saved account still shows a balance of 0.
        assertEquals(0, SessionInfo.restriveAccountInfo().getBalanceNumber(), 0);
    }

    @Test
    public void onePayOpensThePaymentPage() throws Exception {
        Dialog popup = rechargePopup();
        View root = popup.getWindow().getDecorView();
        root.findViewWithTag("atm").performClick();
        // The package tag holds the amount, which comes back as amount=50000 in the payment
        // address.
        root.findViewWithTag("Package50000").performClick();
        popup.findViewById(R.id.btnNext).performClick();
        PayWebViewActivity pay = next(StoreDetailTest.store, PayWebViewActivity.class);
        // The page is loaded from the test server's base URL with the method, the amount and
        // target=web in the query.
        assertEquals(server.baseUrl() + "onepay/pay?payment=atm&amount=50000&target=web",
                shadowOf((WebView) pay.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        // leaving the app during payment and coming back keeps the page as it is: nothing is rebuilt or reloaded
        WebView web = pay.findViewById(R.id.mainWebView);
        // Pausing and resuming by hand stands for the user leaving the app during payment;
        // assertSame then needs the very same WebView instance.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(pay);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(pay);
        assertSame(web, pay.findViewById(R.id.mainWebView));
    }
}
