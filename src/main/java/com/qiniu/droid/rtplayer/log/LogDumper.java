/*
 * Runs a background thread that, while enabled, copies this process's logcat lines into rotating
 * files under a QNRTPlayerLog folder in app storage. start must come first: it sets the context,
 * pid and directory, and launches the thread. setEnabled toggles copying and wakes the thread, and
 * stop ends it. The thread checks the flags at least once a second, and each dump session lasts
 * until logcat ends or a flag changes. Files roll over at 3 MB, and only the newest maxFiles are
 * kept.
 */
package com.qiniu.droid.rtplayer.log;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LogDumper {
    /**
     * File names carry no year; pruning orders files by modification time, not by name.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("MM-dd-HH-mm-ss");

    private LogDumpThread dumpThread;
    /**
     * volatile because stop writes it on the caller's thread while the dump thread reads it.
     */
    private volatile boolean stopped;
    private String logDir;
    /**
     * Upper bound on files left in logDir, counting the file just opened.
     */
    private int maxFiles = 3;

    private Context context;
    private int pid;

    /**
     * Monitor the dump thread sleeps on, so setEnabled and stop take effect without waiting out
     * the full second.
     */
    private final Object lock = new Object();

    private volatile boolean enabled;

    /**
     * Sorts oldest first by modification time, so the head of the sorted list holds the files to
     * delete.
     */
    private class FileAgeComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Long.compare(a.lastModified(), b.lastModified());
        }
    }

    private class LogDumpThread extends Thread {
        @Override
        public void run() {
            // Waits up to one second or until notified, then dumps only when enabled; dumpLogcat
            // blocks for as long as its session runs.
            while (!stopped) {
                synchronized (lock) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (enabled) {
                    dumpLogcat();
                }
            }

            PlayerLog.logInfo("release");
        }

        /**
         * One session: spawns logcat, writes matching lines to the current file, and rotates
         * files, until the stream ends or enabled or stopped changes.
         */
        void dumpLogcat() {
            Process process = null;
            BufferedReader bufferedReader = null;
            FileOutputStream fos = null;

            try {
                // No shell runs the command, so the lines are filtered by pid below.
                process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "thread"});
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                File directory = new File(logDir);
                if (!directory.exists()) {
                    // Only the last folder level is created, and the result is unchecked; a
                    // failure shows up later as an IOException when the file is opened.
                    directory.mkdir();
                }

                File file = null;
                // enabled and stopped are tested only after readLine returns, so a quiet logcat
                // can delay the exit until the next line arrives.
                while ((line = bufferedReader.readLine()) != null
                        && enabled
                        && !stopped) {
                    if (line.length() == 0) {
                        continue;
                    }

                    // A new file starts on the first line and whenever the current one reaches 3
                    // MB (3,145,728 bytes), measured on disk after each write.
                    if (file == null || file.length() >= 3 * 1024 * 1024) {
                        file = new File(directory, fileNameFormat.format(new Date()) + ".log");
                        PlayerLog.logInfo("init, log file path: " + file.getAbsolutePath());
                        if (fos != null) {
                            fos.close();
                        }
                        fos = new FileOutputStream(file);

                        // The listing already includes the new file; with maxFiles 3 and five
                        // files present, the two oldest are deleted.
                        File[] files = directory.listFiles();
                        List<File> fileList = Arrays.asList(files);
                        Collections.sort(fileList, new FileAgeComparator());
                        if (files.length > maxFiles) {
                            // 只保留最新的 maxFiles 个文件，删除较旧的
                            int filesToDeleteCount = files.length - maxFiles;
                            for (int i = 0; i < filesToDeleteCount; ++i) {
                                fileList.get(i).delete();
                            }
                        }
                    }

                    // A line is kept when the pid's digits appear anywhere in it, not only in the
                    // pid column.
                    if (line.contains(Integer.toString(pid))) {
                        fos.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                PlayerLog.logError("Error on dumping log: " + e.getMessage());
            } finally {
                if (process != null) {
                    // Ends this session's logcat child; the next dump spawns a fresh one.
                    process.destroy();
                }

                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        PlayerLog.logError("error: " + e.getMessage());
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        PlayerLog.logError("error: " + e.getMessage());
                    }
                }
                PlayerLog.logInfo("stop.");
            }
        }
    }

    public void start(Context ctx) {
        if (ctx == null) {
            PlayerLog.logError("Error: context is null!");
            return;
        }

        // The application context outlives any Activity passed in, and it is the only context
        // kept.
        context = ctx.getApplicationContext();
        pid = android.os.Process.myPid();

        // Prefers the app's external files folder when storage is mounted and the folder resolves;
        // otherwise it uses internal files storage.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                && (context.getExternalFilesDir(null) != null)) {
            logDir = context.getExternalFilesDir(null).getPath() + File.separator + "QNRTPlayerLog";
        } else {
            logDir = context.getFilesDir().getAbsolutePath() + File.separator + "QNRTPlayerLog";
        }

        // enabled starts false, so the new thread idles until setEnabled(true).
        dumpThread = new LogDumpThread();
        dumpThread.start();
        PlayerLog.logInfo("Log file directory: " + logDir);
    }

    public void setEnabled(boolean flag) {
        // Set before the notify, so the woken thread sees the new value.
        enabled = flag;
        synchronized (lock) {
            lock.notify();
        }
        PlayerLog.logInfo("Log file is " + (enabled ? "enabled" : "disabled"));
    }

    public void stop() {
        // Clearing enabled ends any running session after its next line; stopped then makes run
        // leave its loop.
        enabled = false;
        stopped = true;

        synchronized (lock) {
            lock.notify();
        }
    }
}
