/*
 * Checks and requests the runtime permissions the app uses, keeping a callback in the static
 * requestRunnable. The single-permission and array overloads run that callback at once when
 * everything asked for is already granted. Otherwise they start a system request with
 * REQUEST_CODE_RESULT and leave the callback stored for code that handles the result. Every
 * request call replaces the stored callback, so only the latest one remains.
 */
package com.sytarix.util;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Helpers for checking and requesting the runtime permissions the app needs.
 **/

public class AndroidPermission {

    public static String[] APP_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.VIBRATE,
            Manifest.permission.CAMERA
    };

    /**
     * Identifies these requests when the activity receives the permission result, which must
     * compare against this value.
     */
    public static final int REQUEST_CODE_RESULT = 1110001;

    public static boolean checkPermissionGranted(final Activity context) {
        // Adds up the eight check results. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so
        // the sum is 0 only when all are granted. For example, two denied permissions give -2.
        int permit = ActivityCompat.checkSelfPermission(context, Manifest.permission.INTERNET) +
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) +
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) +
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) +
                ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) +
                ActivityCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) +
                ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        return permit == PERMISSION_GRANTED;
    }

    /**
     * Asks for all of APP_PERMISSIONS without checking them first, and never runs the callback
     * itself.
     */
    public static void requestPermission(final Activity context, Runnable permissionRequested) {
        requestRunnable = permissionRequested;
        ActivityCompat.requestPermissions(context, APP_PERMISSIONS, REQUEST_CODE_RESULT);
    }

    public static Runnable requestRunnable = null;

    /**
     * When the permission is already held, the callback runs immediately on the calling thread
     * instead of waiting for a result.
     */
    public static void requestPermission(final Activity context, String permission, Runnable permissionRequested) {

        requestRunnable = permissionRequested;

        int permit = ActivityCompat.checkSelfPermission(context, permission);
        if (permit != PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{permission}, REQUEST_CODE_RESULT);
        } else {
            if (requestRunnable != null) {
                requestRunnable.run();
            }
        }
    }

    public static void requestPermission(final Activity context, String[] permission, Runnable permissionRequested) {

        requestRunnable = permissionRequested;
        List<String> lstNotGrantted = new ArrayList<>();

        // Collects only the missing permissions so the system asks for just those. If CAMERA is
        // granted but storage is not, only the storage entries are requested.
        for (int i = 0; i < permission.length; i++) {
            int permit = ActivityCompat.checkSelfPermission(context, permission[i]);
            if (permit != PERMISSION_GRANTED) {
                lstNotGrantted.add(permission[i]);
            }
        }

        if (lstNotGrantted.size() > 0) {
            ActivityCompat.requestPermissions(context, lstNotGrantted.toArray(new String[0]), REQUEST_CODE_RESULT);
        } else {
            if (requestRunnable != null) {
                requestRunnable.run();
            }
        }
    }
}
