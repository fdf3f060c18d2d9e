/*
 * Static helpers that log under the tag QNRTPlayer through the britevel Logging class, prefixing
 * each message with the calling site's file, method and line.
 */
package com.qiniu.droid.rtplayer.log;

import org.britevel.Logging;

public class PlayerLog {
    public static void logInfo(String msg) {
        Logging.i("QNRTPlayer", getCallerTag() + " " + msg);
    }

    public static void logDebug(String msg) {
        Logging.d("QNRTPlayer", getCallerTag() + " " + msg);
    }

    public static void logWarning(String msg) {
        Logging.w("QNRTPlayer", getCallerTag() + " " + msg);
    }

    public static void logError(String msg) {
        Logging.e("QNRTPlayer", getCallerTag() + " " + msg);
    }

    // 取调用日志方法处的文件名、方法名和行号
    private static String getCallerTag() {
        // Index 4 steps past the stack-walking frames, getCallerTag and the logX wrapper to the
        // code that called logX. If the stack is shorter, the literal PREFIX is used.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String prefix = "PREFIX";
        int index = 4;
        if (stackTrace.length > index) {
            prefix = "[" + stackTrace[index].getFileName() + " " + stackTrace[index].getMethodName() + ":" + stackTrace[index].getLineNumber() + "]";
        }
        return prefix;
    }

}
