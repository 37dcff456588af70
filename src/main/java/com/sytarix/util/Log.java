/*
 * Sends messages to android.util.Log at verbose, error, debug or warning level under one fixed
 * tag. Every method checks the constant DEBUG first, so setting it to false silences them all.
 */
package com.sytarix.util;

public class Log {

    public static final String LOGTAG = "KOMOReader";

    private final static boolean DEBUG = true;

    public static void v(String message) {
        if (DEBUG) {
            android.util.Log.v(LOGTAG, message);
        }

    } 

    public static void e(String message) {
        if (DEBUG) {
            android.util.Log.e(LOGTAG, message);
        }
    }

    public static void d(String message) {
        if (DEBUG) {
            android.util.Log.d(LOGTAG, message);
        }
    }

    public static void w(String message) {
        if (DEBUG) {
            android.util.Log.w(LOGTAG, message);
        }
    }
}
