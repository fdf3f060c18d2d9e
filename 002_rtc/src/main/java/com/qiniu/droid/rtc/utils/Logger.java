package com.qiniu.droid.rtc.utils;

import android.util.Log;

/**
 * The SDK's log, under the tag "QNRTC".
 */
public class Logger {
    private static final String TAG = "QNRTC";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
