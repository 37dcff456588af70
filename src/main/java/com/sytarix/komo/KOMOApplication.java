package com.sytarix.komo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.sytarix.book.AppManager;
import com.sytarix.util.GATracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Main Application.<br>
 * We can put application global variables in the class
 * instead of static variable in another singleton class
 */
@ReportsCrashes(

		formUri = "http://crash-reports.example/logger.aspx")

public class KOMOApplication extends Application {

    /**
     * check whether need to send the notification token to server or not
     */
    public static boolean needSendNotifyToken = false;

	/**
	 * Assigned on a background thread. Until then gaTracker stays null and track calls are
	 * dropped.
	 */
	private static Tracker mTracker = null;

	private static GATracker gaTracker = null;

	private static List<String> listActivityChangedLocale = null;

	/**
	 * Send view track to Google Analytics, or initialize the tracker
	 * when it is not ready yet.
	 * 
	 * @param viewName
	 *            : String - name of the tracked screen
	 * @param context
	 *            : Application - Application current
	 */
	public static void sendViewTrack(final String viewName, Application context) {
		if (gaTracker != null) {
			// If the tracker is not ready, this view is not sent. The context must be the
			// KOMOApplication, or the cast throws.
			gaTracker.trackActivityView(viewName);
		} else {
			((KOMOApplication) context).initGoogleTracker();
		}
	}

	/**
	 * Send action track to Google Analytics, or initialize the tracker
	 * when it is not ready yet.
	 * 
	 * @param action
	 *            UIAction of the event
	 * @param actionLabel
	 *            : String - label of the event
	 * @param context
	 *            : Application - Application current
	 */
	public static void sendActionTracking(GATracker.UIAction action, String actionLabel, Application context) {
		if (gaTracker != null) {
			gaTracker.trackUIEvent(action, actionLabel);
		} else {
			((KOMOApplication) context).initGoogleTracker();
		}
	}

	public void initGoogleTracker() {
		// The tracker is built off the main thread. The mTracker check stops a second creation
		// once one exists.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (mTracker == null) {
					GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
					mTracker = analytics.newTracker(R.xml.global_tracker_komo);
					if (mTracker != null) {
						gaTracker = new GATracker(mTracker);
						gaTracker.setAsynchronous(true);
					}
				}
			}
		}).start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		initGoogleTracker();
		
		// initialize ACRA when app first start
		if (AppManager.getInstance().getApplicationContext() == null) {
			AppManager.getInstance().setApplicationContext(this);
			ACRA.init(this);
		}
		
		// Applies the stored language. getLocale stores the system language first when none is
		// saved.
		setLocale(getApplicationContext(), getLocale(getApplicationContext()).toString());
		
		// setLocale just called onConfigurationChanged, which created the list. Clearing it stops
		// every activity from rebuilding on its first resume.
		if (listActivityChangedLocale != null) {
			listActivityChangedLocale = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

		// A fresh empty list makes every activity name report a change once.
		listActivityChangedLocale = new ArrayList<>();
	}
	
	/**
	 * The context must be an Application. The configuration is updated only when the locale
	 * differs, but the language is always saved and listeners are always reset.
	 */
	public static void setLocale(Context ctx, String lang)
    {
        Resources resources = ctx.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = new Locale(lang);
        if (!configuration.locale.equals(locale))
        {
            Locale.setDefault(locale);
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, null);
        }

        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(ctx);
        sharedPreferences.edit().putString("language", lang).apply();
        Application app = (Application) ctx;
        app.onConfigurationChanged(configuration);
    }

    public static Locale getLocale(Context ctx)
    {
    	Locale locale;
        String language = PreferenceManager.getDefaultSharedPreferences(ctx).getString("language", "");
        // An empty preference means no language was chosen. The system language is used and saved.
        if (TextUtils.isEmpty(language)) {
        	language = Locale.getDefault().getLanguage();
        	setLocale(ctx, language);
        }
        locale = new Locale(language); 
        return locale;
    }
	
	/**
	 * Returns false when there has been no change since startup. Otherwise it returns true once
	 * per activity name after each change.
	 */
	public static boolean localConfigurationChanged(String activityName) {
		boolean changed = false;
		
		if (listActivityChangedLocale != null && !listActivityChangedLocale.contains(activityName)) {
			changed = true;
			listActivityChangedLocale.add(activityName);
		}
		
		return changed;
	}
}
