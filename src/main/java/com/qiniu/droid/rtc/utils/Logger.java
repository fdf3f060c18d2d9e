package com.qiniu.droid.rtc.utils;

import android.os.Process;
import android.util.Log;

import com.qiniu.droid.rtc.QNFileLogHelper;

/**
 * The SDK's log, under the tag "QNRTC"; once RTCCore.init has given it the file log helper, each
 * line also goes to the SDK's log files.
 */
public class Logger {
    private static final String TAG = "QNRTC";
    private static volatile QNFileLogHelper fileLogHelper;

    public static void setFileLogHelper(QNFileLogHelper helper) {
        fileLogHelper = helper;
    }

    public static void debug(String msg) {
        log(Log.DEBUG, "D", msg);
    }

    public static void info(String msg) {
        log(Log.INFO, "I", msg);
    }

    public static void warn(String msg) {
        log(Log.WARN, "W", msg);
    }

    public static void error(String msg) {
        log(Log.ERROR, "E", msg);
    }

    private static void log(int priority, String level, String msg) {
        // Logcat always gets the line, even before a file log helper is set.
        Log.println(priority, TAG, msg);
        // The volatile field is read once, so a concurrent setFileLogHelper(null) cannot clear it
        // between the check and the call.
        QNFileLogHelper helper = fileLogHelper;
        if (helper != null) {
            helper.onLogMessage(level, TAG, msg, Process.myTid());
        }
    }
}
