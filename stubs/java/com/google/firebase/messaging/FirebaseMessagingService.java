/*
 * Stand-in for FirebaseMessagingService, written from this project's calls (not the library's
 * code). A message is delivered by starting the service with an intent of ACTION_MESSAGING_EVENT
 * whose extras are the message fields (see RemoteMessage): onMessageReceived() is then called on a
 * worker thread, after which the service stops. Any other start just stops it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Bundle extras = intent.getExtras();
		final RemoteMessage message = new RemoteMessage(extras == null ? new Bundle() : extras);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					onMessageReceived(message);
				} finally {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							stopSelf(startId);
						}
					});
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}
}
