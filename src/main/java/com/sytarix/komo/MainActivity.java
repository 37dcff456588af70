/*
 * Runs the launch sequence: it records the device's Android ID, asks for permissions, then after a
 * short delay checks for a newer app build, and finally opens the welcome, login or main tab
 * screen. Control passes through chained callbacks and worker threads. checkNewAppVersion either
 * stops at an update dialog or calls validateAccount, and validateAccount hands the server's
 * account result to loadBookStore. At the same time a worker thread clears cached store data when
 * its marker preference is absent. Other screens read the static device_id, which stays null until
 * this activity's onCreate has run.
 */
package com.sytarix.komo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.sytarix.model.AccountInfo;
import com.sytarix.model.AccountInfoResult;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.AndroidPermission;
import com.sytarix.util.Common;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    // Android Device ID
    public static String device_id;

    // Store active activities
    public static ArrayList<Activity> activities = new ArrayList<Activity>();

    // Set Splash screen wait in ms
    private static int SPLASH_TIME_OUT = 100;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Store active activities
        activities.add(this);

        // Read the Android device id
        device_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Ask user to give permission needed
        AndroidPermission.requestPermission(this,
                new String[]{
                        "android.permission.INTERNET",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.VIBRATE"
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The Handler delays the check by SPLASH_TIME_OUT, and runOnUiThread makes
                        // sure it starts on the main thread whatever thread the callback came in
                        // on.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Time is enough and go to next page
                                        checkNewAppVersion();
                                    }
                                });
                            }
                        }, SPLASH_TIME_OUT);
                    }
                });

        // Check to clean data and cache
        // do in new Thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs beside the permission flow so that preference writes and file deletion do
                // not hold up the splash; nothing waits for it to finish.
                checkCleanStoreData();
            }
        }).start();
    }

    /**
     * Returns "1" when the telephony service reports PHONE_TYPE_NONE, meaning no phone radio, and
     * "0" for any other phone type, so a GSM handset gives "0".
     */
    public String getDeviceType() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? "1" : "0";
    }

    /**
     * Returns the name of the first "com.google" account. It returns the literal string "null"
     * when GET_ACCOUNTS is not granted or no such account exists, so callers always get a non-null
     * String.
     */
    public String getFullname() {
        AccountManager accountManager = (AccountManager) this.getSystemService(Context.ACCOUNT_SERVICE);
        String fullname = "null";
        if (ActivityCompat.checkSelfPermission(this, "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED) {
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts == null || accounts.length == 0) {
                return fullname;
            }
            Account account = accounts[0];
            fullname = account.name;
        }
        return fullname;
    }

    /**
     * Shows a long toast for each listed failure status; any other value, ACCOUNT_STATUS_OK
     * included, shows nothing.
     */
    private void ShowErrorMessageOnValidateAccount(AccountInfoResult userCheck) {
        if (userCheck == AccountInfoResult.ACCOUNT_STATUS_DEVICE_DEACTIVATED) {
            Toast.makeText(getApplicationContext(), R.string.text_account_device_locked, Toast.LENGTH_LONG).show();
        } else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_DEVICE_NOT_EXISTS) {
            Toast.makeText(getApplicationContext(), R.string.text_account_device_not_found, Toast.LENGTH_LONG).show();
        } else if (userCheck == AccountInfoResult.ACCOUNT_LOCKED) {
            Toast.makeText(getApplicationContext(), R.string.text_account_is_locked, Toast.LENGTH_LONG).show();
        } else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_PASSWORD_WRONG) {
            Toast.makeText(getApplicationContext(), R.string.password_wrong, Toast.LENGTH_LONG).show();
        } else if (userCheck == AccountInfoResult.ACCOUNT_STATUS_USERNAME_WRONG) {
            Toast.makeText(getApplicationContext(), R.string.username_wrong, Toast.LENGTH_LONG).show();
        } else if (userCheck == AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE) {
            Toast.makeText(getApplicationContext(), R.string.connect_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACCOUNT_STATUS_OK and INTERNET_ERROR_RUN_AS_OFFLINE both restore the stored private key into
     * SessionInfo and open the main tabs. Every other status shows its message, deletes stored
     * data under the root path and opens LoginActivity. The owner book load starts on every
     * branch, the login branch included.
     */
    private void loadBookStore(final AccountInfoResult userCheckResult) {
        Intent intent;
        if (userCheckResult == AccountInfoResult.ACCOUNT_STATUS_OK) {
            // Read private key from local storage
            SessionInfo.privatekey = Common.readPreferences(MainActivity.this, "private_key", "");
            intent = new Intent(MainActivity.this, TabMainActivity.class);
        } else if (userCheckResult == AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE) {
            // Read private key from local storage
            SessionInfo.privatekey = Common.readPreferences(MainActivity.this, "private_key", "");
            intent = new Intent(MainActivity.this, TabMainActivity.class);
        } else {
            // Display error code message
            ShowErrorMessageOnValidateAccount(userCheckResult);

            // Clear data & cache
            Common.doDeleteData(Common.getRootPath());
            intent = new Intent(MainActivity.this, LoginActivity.class);
        }

        final Intent launchIntent = intent;

        // Starting the next screen and finishing this one in the same step keeps the splash out of
        // the back stack.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(launchIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Close current Activity
                finish();
            }
        });

        // Prepare for book list and book category menu
        new Thread(new Runnable() {
            @Override
            public void run() {
                SessionInfo.loadOwnerBook(getApplicationContext(), true);
            }
        }).start();
    }

    /**
     * Fetches the latest build number on a worker thread, then compares it on the main thread with
     * this package's versionCode. Example: installed 41 and remote 42 with no cancel in the last
     * day shows the dialog. Remote 41, or a cancel two hours ago, goes straight to
     * validateAccount.
     */
    protected void checkNewAppVersion() {
        final String packageName = getApplicationContext().getPackageName();
        // Do in thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int remoteBuildNumber = AccountInfo.getLastestAppVersion();

                // Run in UI Thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If this lookup or anything after it throws, the catch below still
                            // calls validateAccount, so a failed check does not stop the launch.
                            final int curBuildNumber = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
                            // Compare current build number with remote build number
                            if (curBuildNumber < remoteBuildNumber && isNeedConfirmUpdate() == true) {
                                // Remote version is greater than current version
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setTitle(getResources().getString(R.string.alert_title_info));
                                // Back cannot dismiss the dialog, so only its two buttons move the
                                // flow on.
                                alert.setCancelable(false);
                                alert.setMessage(getResources().getString(R.string.new_app_version_available));
                                alert.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Store last time to cancel for notify confirm update latter
                                        Common.savePreferences(MainActivity.this, "last_cancel_update", String.valueOf(System.currentTimeMillis()));

                                        // User skipped the update, continue to validate account
                                        validateAccount();
                                    }
                                });

                                // Tries the store app's market: link first. If starting it throws,
                                // for example when no app handles that scheme, it opens the web
                                // listing instead. System.exit then ends the process, so
                                // validateAccount is never reached on this path.
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // User choose to go to play store and update app
                                        try{
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                        }catch (Exception e){
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                        }
                                        System.exit(0);
                                    }
                                });
                                // If the activity is already finishing, no dialog is shown and
                                // validateAccount is not called, so the launch flow ends here.
                                if (!isFinishing()) {
                                    alert.create().show();
                                }
                            } else {
                                // No update needed, continue to validate account
                                validateAccount();
                            }
                        } catch (Exception e) {
                            // Version check failed, continue to validate account
                            validateAccount();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true when the IsFirstTimeLaunch preference holds a value. When the preference is
     * missing or empty, it opens WelcomeActivity, finishes this screen and returns false. It only
     * reads the flag and never writes it.
     */
    private boolean checkWelcomePage() {
        boolean isPassed = true;
        // Check to show Welcome Page First Time Launch
        String isFirstTimeLaunch = Common.readPreferences(MainActivity.this, "IsFirstTimeLaunch", "");

        if (isFirstTimeLaunch.equals("")) {
            // Redirect to welcome screen
            Intent intent;
            intent = new Intent(MainActivity.this, WelcomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Close current Activity
            finish();
            isPassed = false;
        }

        return isPassed;
    }

    /**
     * With no stored member_id it opens the tabs offline. Otherwise it checks the stored account
     * on a worker thread and passes the result to loadBookStore.
     */
    private void validateAccount() {
        if (checkWelcomePage()) {
            String memberId = Common.readPreferences(MainActivity.this,"member_id","");
            // The wipe happens before the tabs open and without any network call.
            if (memberId.length() < 1) {
                // No member id, user is not logged before then show account menu using offline mode
                Common.doDeleteData(Common.getRootPath());
                Intent intent;
                intent = new Intent(MainActivity.this, TabMainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Close current Activity
                finish();
            } else {
                // Has member id. Read offline reader member info
                SessionInfo.readerMemberOffline(this);

                // Check on thread
                // check in internet, private key & password if they missing or the changed
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Check to verify account & sofware information
                        final AccountInfoResult res = AccountInfo.isUserStatusOK();// Thread

                        // Run on UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Connectivity is tested after the server call returns. With no
                                // connection the result is replaced by
                                // INTERNET_ERROR_RUN_AS_OFFLINE, so a failed network call opens
                                // the tabs instead of taking loadBookStore's wipe-and-login
                                // branch.
                                if (Common.checkInternetConnection(MainActivity.this)) {
                                    loadBookStore(res);
                                } else {
                                    loadBookStore(AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Returns false only when the user cancelled the update less than 86400000 ms (one day) ago.
     * Example: a cancel 3 hours ago gives 10800000, below the limit, so there is no prompt. A
     * stored value that does not parse as a long is caught and leaves the result true.
     */
    private boolean isNeedConfirmUpdate() {
        boolean rs = true;
        // Compare the last time user cancel update and current time for notify if one day then ask
        try {
            String lastTime = Common.readPreferences(this, "last_cancel_update", "0");
            if (!"0".equals(lastTime)) {
                Long interVal = System.currentTimeMillis() - Long.parseLong(lastTime);
                // Devided by 1 day in ms
                if (interVal < 86400000L) {
                    rs = false;
                }
            }
        } catch (Exception e) {
        }
        return rs;
    }

    @Override
    public void onDestroy() {
        // removing this activity from activities list
        activities.remove(this);
        super.onDestroy();
    }

    // Finish all activities
    public static void finishAll() {
        // finish only asks each activity to close; an entry leaves the list when its onDestroy
        // removes it.
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    /**
     * When the STORE_INIT_KEY preference is empty, it stores the current time as a marker and
     * deletes the data and cached folders under the static data path. Later launches find the
     * marker and skip the deletion.
     */
    private void checkCleanStoreData() {
        // Save store data key by time clean
        String store_data_key = "STORE_INIT_KEY";
        String store_key = Common.readPreferences(MainActivity.this, store_data_key, "");
        if (TextUtils.isEmpty(store_key)) {
            // The marker is written before the folders are deleted, so an interrupted deletion is
            // not retried on the next launch.
            Common.savePreferences(MainActivity.this, store_data_key, String.valueOf(System.currentTimeMillis()));
            // clean store raw data, images
            Common.deleteRecursive(new File(Common.getStaticDataPath() + "/data"));
            Common.deleteRecursive(new File(Common.getStaticDataPath() + "/cached"));
        }
    }
}
