/*
 * Static helpers that write error and info lines to the Android log under one tag, where
 * String.valueOf turns a null message into the text null.
 */
package com.quasatec.cooee.Model;

import android.util.Log;

/**
 * Log lines under one tag.
 */
public class Logs {

    private static final String TAG = "Cooee";

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
