/*
 * Drives the account screens end to end through Robolectric against the StubServer that AppTest
 * starts: register, log in with right and wrong input, reset a password, skip the account, accept
 * the login prompts from library and store, and the checks made on the next launch. Small helpers
 * find views by their shown text, fill fields and tap, and next follows each started activity by
 * polling the main looper. server.db is changed directly to set up members and read to check what
 * the app sent. freshProcess clears the static session fields between launches.
 */
package com.sytarix.komo;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.text.InputType;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs as a user runs them: register, log in, wrong input, reset password, no account, next start. */
public class AccountJobsTest extends AppTest {

    /** A new process: no member in memory, no device id read yet. */
    /** Taps the clickable view showing the given text. */
    static void tap(Activity a, int text) {
        // Searches the whole window from the decor view, so the match must be a clickable TextView
        // whose text equals the resource string exactly; the assert message names the string when
        // nothing matches.
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull(a.getString(text), v);
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails here.
        assertTrue(v.performClick());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields, taps the login button and requires TabMainActivity as the next started
     * activity. A login expected to fail must not go through here, since next only gives up after
     * waitFor's 15 second limit.
     */
    static TabMainActivity logIn(LoginActivity login, String email, String password) throws Exception {
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtPassword, password);
        tap(login, R.string.la_login_button);
        return next(login, TabMainActivity.class);
    }

    /**
     * Polls until the latest toast has exactly this text; an older toast with the text does not
     * count once a newer one has shown.
     */
    static void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerThenLogInLandsOnLibrary() throws Exception {
        LoginActivity login = loginScreen();
        tap(login, R.string.la_login_register);
        RegisterActivity reg = next(login, RegisterActivity.class);
        // the password fields are marked as passwords, so keyboards neither suggest nor learn them
        for (EditText pw : new EditText[]{login.findViewById(R.id.txtPassword), reg.findViewById(R.id.txtPassword), reg.findViewById(R.id.txtRePassword)})
            assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pw.getInputType() & InputType.TYPE_MASK_VARIATION);
        type(reg, R.id.txtFullName, "An Nguyen");
        type(reg, R.id.txtEmail, "an@mail.example");
        type(reg, R.id.txtPassword, "secret1");
        type(reg, R.id.txtRePassword, "secret1");
        // Registering finishes the register screen and shows the success toast; the login screen
        // stays below it and is used for the next step.
        tap(reg, R.string.la_register_button);
        waitFor(reg::isFinishing);
        assertEquals(reg.getString(R.string.register_succ), ShadowToast.getTextOfLatestToast());

        // The new account lands on tab 1, the library, stores the server's member id in
        // preferences and keeps its private key in SessionInfo. The account details arrive later,
        // which is why the full name is waited for.
        TabMainActivity tabs = logIn(login, "an@mail.example", "secret1");
        assertEquals(1, tabs.mTabHost.getCurrentTab());
        Db.Member m = server.db.byEmail("an@mail.example");
        assertEquals(m.id, Common.readPreferences(tabs, "member_id", ""));
        assertEquals(m.privateKey, SessionInfo.privatekey);
        waitFor(() -> SessionInfo.accountInfo != null);
        assertEquals("An Nguyen", SessionInfo.accountInfo.getFullName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnLogin() throws Exception {
        // The member exists, so the failure comes from the password and its toast reads as below.
        server.db.register("bo@mail.example", "right", "Bo");
        LoginActivity login = loginScreen();
        type(login, R.id.txtEmail, "bo@mail.example");
        type(login, R.id.txtPassword, "wrong");
        tap(login, R.string.la_login_button);
        waitToast("Wrong password");

        // With an empty password the tap must do nothing: after the looper idles, no activity has
        // started, the screen is not finishing and no member id was saved.
        type(login, R.id.txtPassword, "");
        tap(login, R.string.la_login_button);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", Common.readPreferences(login, "member_id", ""));
    }

    @Test
    public void resetPasswordOfUnknownThenKnownEmail() throws Exception {
        server.db.register("dan@mail.example", "x", "Dan");
        LoginActivity login = loginScreen();
        tap(login, R.string.la_login_forgot);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        // An unknown address makes the reset fail with a toast and keeps the forgot screen open.
        type(forgot, R.id.txtForgotEmail, "nobody@mail.example");
        tap(forgot, R.string.la_forgot_button);
        waitToast(forgot.getString(R.string.forgot_password_message_reset_fail));
        assertNull(shadowOf(forgot).getNextStartedActivity());

        // A known address sends the user back to LoginActivity and shows the reset success toast.
        type(forgot, R.id.txtForgotEmail, "dan@mail.example");
        tap(forgot, R.string.la_forgot_button);
        next(forgot, LoginActivity.class);
        assertEquals(forgot.getString(R.string.fot_got_password_message_email_reset_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueWithoutAccountShowsStore() throws Exception {
        LoginActivity login = loginScreen();
        // Skipping closes the login screen and opens the tabs on tab 0, the store.
        tap(login, R.string.la_login_skip);
        TabMainActivity tabs = next(login, TabMainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(0, tabs.mTabHost.getCurrentTab());
    }

    /** Taps "Log in" on the prompt the screen shows and returns the login screen it opens. */
    static LoginActivity acceptLoginPrompt(Activity a) throws Exception {
        // Takes the most recent dialog, checks that its title is the need-login message, then
        // presses its yes button.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.msg_need_login), ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
        prompt.findViewById(R.id.btnYes).performClick();
        return next(a, LoginActivity.class);
    }

    /**
     * Depth-first search for the first child of the first shown RecyclerView that has children; it
     * stays null until a list has loaded items, which is what the store step waits on.
     */
    static View firstItem(View v) {
        if (v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getChildCount() > 0) return ((RecyclerView) v).getChildAt(0);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = firstItem(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void libraryAndBuyingAskToLogInAndOpenLogin() throws Exception {
        // Without a logged-in member, opening the library asks to log in, and accepting records
        // tab 1 as the tab to return to after login.
        BookLibraryNewActivity library = Robolectric.buildActivity(BookLibraryNewActivity.class).setup().get();
        acceptLoginPrompt(library);
        assertEquals(1, TabMainActivity.mReturnTabAfterLogin);

        // In the store, opening the first item and tapping buy also asks to log in. Accepting
        // finishes the store, and a later login returns to tab 0, not to the library.
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        waitFor(() -> firstItem(store.getWindow().getDecorView()) != null);
        firstItem(store.getWindow().getDecorView()).performClick();
        waitFor(() -> store.findViewById(R.id.btnBuy) != null && store.findViewById(R.id.btnBuy).isShown());
        store.findViewById(R.id.btnBuy).performClick();
        LoginActivity login = acceptLoginPrompt(store);
        assertTrue(store.isFinishing());
        server.db.register("st@mail.example", "pw8", "St");
        assertEquals(0, logIn(login, "st@mail.example", "pw8").mTabHost.getCurrentTab()); // back on the store tab
    }

    @Test
    public void nextStartChecksStoredAccount() throws Exception {
        // Fixes the device id the app reads, so the server records the login under dev-7 and the
        // steps below can change that device's state.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-7");
        Db.Member m = server.db.register("cu@mail.example", "pw7", "Cu");
        logIn(loginScreen(), "cu@mail.example", "pw7");
        // Marks the first launch as done, so the next launch does not stop at the welcome screen.
        Common.savePreferences(RuntimeEnvironment.getApplication(), WelcomeActivity.IS_FIRST_TIME_LAUNCH, "OK");

        // Clears the in-memory session, so the launch has to rebuild it from the stored member id
        // and the server's answer.
        freshProcess();
        next(StartRoutingTest.launch(), TabMainActivity.class); // permissions granted from here on

        // With the device deactivated on the server, a launch falls back to login with the
        // device-locked toast and fills in the stored email.
        m.devices.get("dev-7").active = false;
        freshProcess();
        LoginActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        assertEquals(login.getString(R.string.text_account_device_locked), ShadowToast.getTextOfLatestToast());
        EditText email = login.findViewById(R.id.txtEmail);
        waitFor(() -> "cu@mail.example".equals(email.getText().toString()));

        // With the device active again but the account locked, the launch also goes to login, now
        // with the account-locked toast.
        m.devices.get("dev-7").active = true;
        m.locked = true;
        freshProcess();
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        assertEquals(login.getString(R.string.text_account_is_locked), ShadowToast.getTextOfLatestToast());
    }
}
