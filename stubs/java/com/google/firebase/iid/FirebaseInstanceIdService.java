/*
 * Stand-in for FirebaseInstanceIdService, written from this project's calls (not the library's
 * code). Started with an intent of ACTION_INSTANCE_ID_EVENT, it calls onTokenRefresh() on a worker
 * thread and then stops; any other start just stops it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseInstanceIdService extends Service {
	public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** Called when the token may have changed; FirebaseInstanceId.getInstance().getToken() gives it. */
	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null || !ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					onTokenRefresh();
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
