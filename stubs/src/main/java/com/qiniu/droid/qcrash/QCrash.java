// Stand-in for the crash reporter (com.qiniu.droid.qcrash): it keeps its configs and reports nothing.
package com.qiniu.droid.qcrash;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QCrash {
    private static final List<Config> configs = new CopyOnWriteArrayList<>();
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
        Log.i("QCrash", "init for " + appContext.getPackageName());
    }

    public static void addConfig(Config config) {
        configs.add(config);
        Log.i("QCrash", "config " + config);
    }

    public static List<Config> getConfigs() {
        return configs;
    }
}
