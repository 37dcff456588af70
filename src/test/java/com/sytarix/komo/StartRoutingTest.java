/*
 * Checks where the launcher sends the user once its permission request is granted. A first launch
 * goes to the welcome screen and then to the tabs, and a saved first-launch flag goes straight to
 * the tabs.
 */
package com.sytarix.komo;

import android.content.pm.PackageManager;

import com.sytarix.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class StartRoutingTest extends AppTest {

    /** Starts the launcher and grants what it asks for, as the user would. */
    static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Granting in the application before calling the result callback lets any permission check
        // made inside that callback pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(main).getNextStartedActivity(); // the permission dialog
        // The request code is read back from the shadow, so it matches whatever code the activity
        // asked with.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, granted);
        return main;
    }

    @Test
    public void firstLaunchShowsWelcomeThenTabs() throws Exception {
        WelcomeActivity welcome = next(launch(), WelcomeActivity.class);
        welcome.findViewById(R.id.btn_next).performClick();
        next(welcome, TabMainActivity.class);
    }

    @Test
    public void returningUserWithoutAccountGoesToTabs() throws Exception {
        // Storing OK under the first-launch key makes the launcher skip the welcome screen.
        Common.savePreferences(RuntimeEnvironment.getApplication(), WelcomeActivity.IS_FIRST_TIME_LAUNCH, "OK");
        next(launch(), TabMainActivity.class);
    }
}
