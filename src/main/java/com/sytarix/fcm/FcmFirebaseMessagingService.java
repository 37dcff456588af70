/*
 * Receives Firebase Cloud Messaging messages, logs any data payload and shows the notification
 * payload as a system notification. sendNotification is static and public, so other code can post
 * the same kind of notification with its own large icon and tap action.
 */
package com.sytarix.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytarix.komo.MainActivity;
import com.sytarix.komo.R;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                handleNow();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Passing null icon and intent selects the launcher bitmap and a tap action that opens
            // MainActivity.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), getApplicationContext(), null, null);
        }
    }


    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    public static void sendNotification(String title, String msg, Context context, Bitmap icon, PendingIntent intent) {

        // An empty (not null) message or title is filled from the other. For example, title "" and
        // message "Hello" gives title "Hello", which then matches the message, so the title
        // becomes the app name.
        if (msg != null && msg.isEmpty()) {
            msg = title;
        }

        if (title != null && title.isEmpty()) {
            title = msg;
        }
        // The comparison ignores case and surrounding spaces, so "Hi " and "hi" also count as the
        // same text.
        if (title != null && msg != null && title.trim().toLowerCase().equals(msg.trim().toLowerCase())) {

            title = context.getResources().getString(R.string.app_name);

        }

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrates for 500 ms on every call, apart from the notification itself.
        v.vibrate(500);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(intent == null){
            intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        }

        Bitmap bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        Notification.Builder mBuilder = new Notification.Builder(context).setSmallIcon(R.drawable.ic_notification).setLargeIcon(bitmapIcon).setContentTitle(title).setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX).setContentText(msg);

        if (icon != null) {
            mBuilder.setLargeIcon(icon);

            // On API 23 and up the small icon becomes the launcher bitmap, not the given icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBuilder.setSmallIcon(Icon.createWithBitmap(bitmapIcon));
            }
        }

        mBuilder.setContentIntent(intent);
        Notification notification = mBuilder.build();
        // The fixed id 100001 means each new notification replaces the one shown before.
        mNotificationManager.notify(100001, notification);
    }
}
