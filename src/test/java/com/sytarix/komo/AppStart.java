package com.sytarix.komo;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app from its launcher through the real Application and manifest against the
 * replacement server, as a new user would, printing each screen and saving a PNG of it under target/screens.
 * Not one of the tests: run it with mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        stubserver.Covers.startPort80();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen(main, "1-launcher");
        // The user grants what the permission dialog asks for.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(main).getNextStartedActivity(); // the permission dialog
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, granted);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        screen(welcome, "2-welcome");
        welcome.findViewById(R.id.btn_next).performClick();

        TabMainActivity tabs = next(welcome, TabMainActivity.class);
        screen(tabs, "3-tabs");
        // The tab host starts the store tab, the first one shown without an account.
        final BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        waitFor(() -> texts(store.getWindow().getDecorView()).size() > 3);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        screen(store, "4-store");
    }
}
