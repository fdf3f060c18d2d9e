package com.qiniu.droid.rtc.utils;

/**
 * Where the SDK's native libraries are loaded from.
 */
public class SdkNativeLoader {
    public static class LibraryConfig {
        /**
         * A single shared instance whose field any code may change at any time.
         */
        public static final LibraryConfig settings = new LibraryConfig();

        // null: the app's own native library directory
        public String customSharedLibraryDir;
    }
}
