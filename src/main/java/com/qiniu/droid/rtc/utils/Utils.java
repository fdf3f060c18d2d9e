/*
 * Two small static checks: whether this app or its caller holds a permission, and a hard
 * assertion.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Throws AssertionError whether or not JVM assertions are enabled.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }
}
