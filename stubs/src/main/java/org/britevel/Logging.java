// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import android.util.Log;

/** WebRTC's log: writes through android.util.Log, dropping what is below the enabled severity. */
public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity minSeverity = Severity.LS_VERBOSE;

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    private static boolean loggable(Severity severity) {
        return severity.ordinal() >= minSeverity.ordinal() && minSeverity != Severity.LS_NONE;
    }

    public static void d(String tag, String message) {
        if (loggable(Severity.LS_VERBOSE)) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (loggable(Severity.LS_INFO)) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (loggable(Severity.LS_WARNING)) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (loggable(Severity.LS_ERROR)) Log.e(tag, message);
    }
}
