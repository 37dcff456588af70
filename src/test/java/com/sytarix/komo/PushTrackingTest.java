/*
 * These tests check three behaviours end to end against the stub server, with Robolectric: a new
 * push token reaches the member's device record, an incoming push message becomes a notification,
 * and crash reports and analytics are set up at start and fed by a login. Each test starts the
 * real service or activity. It then waits on an effect it can observe: the server's device map,
 * the shadow NotificationManager, or log lines under the "Tracker" tag.
 */
package com.sytarix.komo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytarix.fcm.FcmFirebaseInstanceIdService;
import com.sytarix.fcm.FcmFirebaseMessagingService;
import com.sytarix.model.SessionInfo;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, analytics tracking and crash reports. */
public class PushTrackingTest extends AppTest {

    @Test
    public void newPushTokenIsSentForLoggedInMember() throws Exception {
        StartRoutingTest.launch();
        Db.Member m;
        synchronized (server.db) {
            // The nanoTime suffix gives each run its own email. The lock is the same one the wait
            // below takes, so the test never reads the member's records while another thread holds
            // the database.
            m = server.db.register("push" + System.nanoTime() + "@example.com", "secret", "Push");
        }
        // The member id is set directly, so the token service finds a logged-in member without
        // going through LoginActivity.
        SessionInfo.memberid = m.id;
        // Firebase hands the service a new token
        Robolectric.buildService(FcmFirebaseInstanceIdService.class, new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT))
                .create().startCommand(0, 1);
        // The token is read back from the same instance id the service used, so the wait can match
        // it against the server's device records.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> {
            synchronized (server.db) {
                // Succeeds once any of the member's devices carries exactly this token as its
                // pushId.
                return m.devices.values().stream().anyMatch(d -> token.equals(d.pushId));
            }
        });
    }

    @Test
    public void pushMessageShowsNotificationOpeningMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The message arrives as an Intent whose title and body sit under the RemoteMessage keys,
        // which is how the messaging service receives it here.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra(RemoteMessage.KEY_TITLE, "Sách mới").putExtra(RemoteMessage.KEY_BODY, "Đã có sách mới trong cửa hàng");
        Robolectric.buildService(FcmFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sách mới", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Đã có sách mới trong cửa hàng", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent must open MainActivity; its saved Intent is read
        // through the PendingIntent shadow.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startSetsUpCrashReportsAndTracksScreensAndActions() throws Exception {
        assertTrue(ACRA.isInitialised());
        assertEquals("http://crash-reports.example/logger.aspx", ACRA.getConfig().formUri());
        // gaTracker is a private static field, so it is read by reflection, with get(null). The
        // wait allows for it being set after startup.
        Field tracker = KOMOApplication.class.getDeclaredField("gaTracker");
        tracker.setAccessible(true);
        waitFor(() -> tracker.get(null) != null);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText("someone@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret");
        login.doLogin(null);
        // Expects at least two lines: a screen view for LoginActivity first, then the login
        // action.
        waitFor(() -> ShadowLog.getLogsForTag("Tracker").size() >= 2);
        String screen = ShadowLog.getLogsForTag("Tracker").get(0).msg, action = ShadowLog.getLogsForTag("Tracker").get(1).msg;
        assertTrue(screen, screen.contains("&cd=com.sytarix.komo.LoginActivity") && screen.contains("&t=screenview"));
        assertTrue(action, action.contains("&el=User logged in") && action.contains("&ea=CLICK"));
    }
}
