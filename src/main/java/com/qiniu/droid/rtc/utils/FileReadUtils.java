package com.qiniu.droid.rtc.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileReadUtils {
    /**
     * The file's text, or null when it cannot be read.
     */
    public static String read(File file) {
        try {
            // Loads every byte into memory at once, then decodes them as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
