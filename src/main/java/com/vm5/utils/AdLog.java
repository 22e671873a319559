package com.vm5.utils;

import android.util.Log;

/**
 * Logging of the AdPlay SDK, under one tag unless a caller gives its own.
 */
public class AdLog {
    private static final String TAG = "VM5";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * @return Whether errors are logged, so their details are worth printing
     */
    public static boolean isErrorLoggingEnabled() {
        return Log.isLoggable(TAG, Log.ERROR);
    }
}
