/*
 * Static lookups of facts about the app and the device, read from the Context and from Build.
 * QosReporter builds its upload token from the bundle id and the device id.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * What the reports say about the app and the device.
 */
public class DeviceInfo {
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot look itself up yields an empty version instead of an
            // exception.
            return "";
        }
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceId(Context context) {
        // The ANDROID_ID from secure settings; it goes into the upload token's claims.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
