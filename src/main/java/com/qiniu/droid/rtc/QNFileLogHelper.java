/*
 * Writes SDK log lines to size-capped files in the app's private storage and uploads them on
 * request. onLogMessage stamps the time on the caller's thread, then posts to one background
 * handler thread, which creates the directory, rotates to a new file with a JSON companion "info"
 * file, prunes the oldest files and appends the line. Uploads post to the same thread, so they
 * queue in order with writes. The stream and current-file fields are touched only in tasks on that
 * thread. init must run before logging or uploading, because it sets the directory fields those
 * tasks read.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.qiniu.droid.rtc.qos.QosReporter;
import com.qiniu.droid.rtc.utils.FileReadUtils;
import com.qiniu.droid.rtc.utils.DeviceInfo;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtplayer.log.HttpMessageSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * RTC 日志文件助手类
 */
@Deprecated
public class QNFileLogHelper {
    private static final String TAG = "QNFileLogHelper";

    /**
     * Default cap on log files kept, not counting companion info files; setLogFileMaxCount
     * replaces it.
     */
    private static final int LOG_MAX_NUM = 3;
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes. The size is checked before a write, so a file can end up
     * slightly larger by its last line.
     */
    private static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;
    /**
     * SimpleDateFormat is not thread-safe. The file-name format is used only on the handler
     * thread; the time format is used on each caller's thread, under its own lock.
     */
    private static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Time, process id, thread id, level, tag, then the message.
     */
    private static final String LOG_FORMAT = "%s %d %d %s %s: %s";
    private static final String LOG_DIR = "QNRTCLog";
    /**
     * Any file whose name contains this marker is a companion info file, and it is left out of
     * counting, pruning order and listing.
     */
    private static final String LOG_INFO_POSTFIX = "qnloginfo";
    private static final String NAME_CONNECTOR = "-";
    private static final String LOG_FILE_SUFFIX = ".log";
    private static final String REPORT_URL = "https://pandora-express-sdk.qiniu.com/api/v1/data?host=rtc_sdk_log&sourcetype=json&repo=rtc_sdk_log&token=";

    /**
     * Created lazily by the synchronized getInstance, so only one instance and one handler thread
     * are made.
     */
    private static QNFileLogHelper mInstance = null;

    private Context mContext;
    /**
     * Looper of the single background thread; file writes, rotation and uploads run on it one at a
     * time in post order.
     */
    private Handler mLogHelperHandler;
    /**
     * Blocks a second init; release clears it so init may run again.
     */
    private boolean mInit;
    private int mPid;
    private String mLogDirPath;
    private File mLogDirPathFile;
    /**
     * Streams and files for the current log and its info file; null until the first rotation, and
     * the files are nulled again by releaseStream.
     */
    private FileOutputStream mCurrentOutputStream;
    private File mCurrentLogFile;
    private FileOutputStream mCurrentInfoOutputStream;
    private File mCurrentLogInfoFile;
    private int mLogFileMaxCount = LOG_MAX_NUM;
    private boolean mIsLogFileEnabled = true;
    private String mUserPathPrefix;
    /**
     * Volatile because setReportUrl may run on any thread while uploads read it on the handler
     * thread.
     */
    private volatile String mReportUrl = REPORT_URL;

    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }

        return mInstance;
    }

    private QNFileLogHelper() {
        // The thread is started before the handler is built, because the handler needs its looper.
        HandlerThread logHelperThread = new HandlerThread("logHelper");
        logHelperThread.start();
        mLogHelperHandler = new Handler(logHelperThread.getLooper());
    }

    public void init(Context context) {
        if (context == null) {
            Logger.error("Error: context is null!");
            return;
        }

        if (mInit) {
            Logger.warn("Not allow repeat init!");
            return;
        }

        // Keeps the application context, not the caller's, and builds the log directory under the
        // app's internal files directory.
        mContext = context.getApplicationContext();
        mPid = android.os.Process.myPid();
        mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        Logger.info("QNFileLogHelper init, log file directory: " + mLogDirPath);
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    @VisibleForTesting
    String getLogDir() {
        return mLogDirPath;
    }

    public void release() {
        mInit = false;
    }

    /**
     * Nulling the file fields makes the next checkAndSaveFile rotate to fresh files and open new
     * streams.
     */
    private void releaseStream() {
        try {
            if (mCurrentOutputStream != null) {
                mCurrentOutputStream.close();
            }
            if (mCurrentInfoOutputStream != null) {
                mCurrentInfoOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("QRTCDroid", "QNFileLogHelper release: " + e.getMessage());
        }
        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }

    /**
     * A null prefix gives names made of the time stamp only; the new setting applies at the next
     * rotation.
     */
    public void setLogFileEnabled(boolean enabled, String prefix) {
        mIsLogFileEnabled = enabled;
        mUserPathPrefix = prefix;
        Logger.info("Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled") + "; prefix " + mUserPathPrefix);
    }

    /**
     * Where log files are uploaded to: the address up to its token, which each upload appends.
     */
    public void setReportUrl(String reportUrl) {
        mReportUrl = reportUrl;
    }

    public void setLogFileMaxCount(int maxCount) {
        mLogFileMaxCount = maxCount;
    }

    /**
     * The write is posted so it runs on the handler thread after earlier queued tasks; if no info
     * stream is open yet, saveOutputStream drops it.
     */
    public void setRoomInfoAndSave(String userId, String roomName, String appId) {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "user_id", userId);
        JsonUtils.put(json, "room_name", roomName);
        JsonUtils.put(json, "app_id", appId);

        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, json.toString()));
    }

    /**
     * Runs on the caller's thread; returns names of the log files only, oldest first by
     * modification time, null if the directory is missing or cannot be listed.
     */
    public List<String> getLogFiles() {
        File logDir = mLogDirPathFile;
        File[] files = null;
        if (logDir != null && logDir.isDirectory()) {
            files = logDir.listFiles();
        }

        if (files != null) {
            List<String> logFiles = new ArrayList<>();
            List<File> logFilesList = Arrays.asList(files);
            Collections.sort(logFilesList, new FileComparator());
            for (File logFile : logFilesList) {
                if (!logFile.getName().contains(LOG_INFO_POSTFIX)) {
                    logFiles.add(logFile.getName());
                }
            }
            return logFiles;
        }

        return null;
    }

    @WorkerThread
    public void reportLogFile(String path, LogReportCallback callback) {
        if (path == null || path.isEmpty()) {
            Logger.warn("Bad report path!");
            return;
        }

        mLogHelperHandler.post(() -> {
            // The path is a name relative to the log directory, as returned by getLogFiles.
            File logFile = new File(mLogDirPath, path);
            String extraInfo = null;
            // The companion name is derived from the log name, e.g. "a.log" gives
            // "a-qnloginfo.log"; its JSON lines are sent with the upload.
            File file = getInfoFileName(path) == null ? null : new File(mLogDirPath, getInfoFileName(path));
            if (file != null) {
                extraInfo = FileReadUtils.read(file);
            }
            if (reportFileToPandora(logFile, extraInfo, callback)) {
                // Streams are closed before deleting, in case the uploaded file is the one being
                // written; the next message then starts a new file.
                releaseStream();
                logFile.delete();
                if (file != null) {
                    file.delete();
                }
                Logger.info("After report, delete " + path);
            }
        });
    }

    @WorkerThread
    public void reportLogFileByPath(String path, LogReportCallback callback) {
        if (path == null || path.isEmpty()) {
            Logger.warn("Bad report path!");
            return;
        }

        mLogHelperHandler.post(() -> {
            // Here the path is used as given, with no companion info, and the file is kept after
            // upload.
            reportFileToPandora(new File(path), null, callback);
        });
    }

    /**
     * Each early exit reports onReportError with the file name and returns false; true only when
     * the POST returns a response.
     */
    private boolean reportFileToPandora(File file, String extraInfo, LogReportCallback callback) {
        if (!file.exists()) {
            if (callback != null) {
                callback.onReportError(file.getName(), "File not exist");
            }
            return false;
        }

        Logger.info("reportLogFileByPath " + file.getName());

        if (!file.isFile()) {
            Logger.warn("Invalid log file path!");
            if (callback != null) {
                callback.onReportError(file.getName(), "Invalid log file path!");
            }
            return false;
        }

        String logContent = QosReporter.getInstance().buildReportBody(file, extraInfo);

        if (logContent == null) {
            Logger.warn("Invalid log file!");
            if (callback != null) {
                callback.onReportError(file.getName(), "Invalid log file!");
            }
            return false;
        }

        QosReporter reporter = QosReporter.getInstance();

        StringBuilder uploadUrl = new StringBuilder();
        uploadUrl.append(mReportUrl);
        // The token is refreshed on each upload and appended to the report address.
        reporter.uploadConfig.refresh(mContext);
        uploadUrl.append(reporter.uploadConfig.token);

        String strMessage = null;

        HttpMessageSender request = new HttpMessageSender("POST", uploadUrl.toString(), logContent);
        request.setContentType("application/json");
        request.setContentEncoding("gzip");
        // A null response means failure. The callback then gets the request's error message, and
        // the method returns false.
        strMessage = request.send(true);

        if (strMessage != null) {
            if (callback != null) {
                callback.onReportSuccess(file.getName());
            }
        } else {
            Logger.warn("Upload error for " + file.getName() + " : " + request.getErrorMessage());
            if (callback != null) {
                callback.onReportError(file.getName(), "Upload error : " + request.getErrorMessage());
            }
        }

        return (strMessage != null);
    }

    public void onLogMessage(String level, String tag, String msg, int tid) {
        if (!mIsLogFileEnabled) {
            return;
        }

        String logTime;
        // The time is taken at the call, not when the queued task runs, and the shared format is
        // locked since callers can be on any thread.
        synchronized (LOG_TIME_FORMAT) {
            logTime = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(
                () -> {
                    // The directory is created on the first write, not during init.
                    if (!mLogDirPathFile.exists()) {
                        if (!mLogDirPathFile.mkdir()) {
                            Log.e("QRTCDroid", "QNFileLogHelper Can not create dir " + mLogDirPath);
                            return;
                        }
                    }

                    checkAndSaveFile(level, tag, msg, tid, logTime);
                }
        );
    }

    private void checkAndSaveFile(String level, String tag, String msg, int tid, String logTime) {
        // Rotates when no file is open or the current one has reached the size cap.
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            String fileName = null;
            if (mUserPathPrefix != null) {
                // With prefix "p" and time stamp T this gives "p-T", so files "p-T.log" and
                // "p-T-qnloginfo.log".
                fileName = mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date());
            } else {
                fileName = LOG_FILE_DATE_FORMAT.format(new Date());
            }

            mCurrentLogFile = new File(mLogDirPath, fileName + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, fileName + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            Logger.info("new log file path: " + mCurrentLogFile.getAbsolutePath());

            try {
                // The previous streams were closed above. If either open fails, the files are
                // dropped and the method returns before writing, so the next message tries to
                // rotate again.
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
                releaseStream();
                return;
            }

            // The base-info write is posted, so it runs after this task finishes.
            saveCurrentBaseInfo();

            File[] logDirFiles = mLogDirPathFile.listFiles();
            List<File> logFilesFilterInfo = new ArrayList<>();
            for (File logFile : logDirFiles) {
                if (!logFile.getName().contains(LOG_INFO_POSTFIX)) {
                    logFilesFilterInfo.add(logFile);
                }
            }
            // E.g. 5 log files with a cap of 3: sorted oldest first, the first 2 and their info
            // files are deleted. The new file is counted too.
            if (logFilesFilterInfo.size() > mLogFileMaxCount) {//超出最大数量，删除多余log文件
                Collections.sort(logFilesFilterInfo, new FileComparator());
                int toDeleteCount = logFilesFilterInfo.size() - mLogFileMaxCount;
                for (int i = 0; i < toDeleteCount; i++) {
                    if (getInfoFileName(logFilesFilterInfo.get(i).getName()) != null) {
                        new File(mLogDirPath, getInfoFileName(logFilesFilterInfo.get(i).getName())).delete();
                    }

                    logFilesFilterInfo.get(i).delete();
                }
            }
        }

        // Newlines are stripped so each message stays one line, e.g. "a\nb" becomes "ab".
        String formatLog = String.format(LOG_FORMAT, logTime, mPid, tid, level, tag, msg.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, formatLog);
    }

    private void saveCurrentBaseInfo() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "bundle_id", DeviceInfo.getBundleId(mContext));
        JsonUtils.put(json, "app_version", DeviceInfo.getAppVersion(mContext));
        JsonUtils.put(json, "sdk_version", "5.2.7-237390a");
        JsonUtils.put(json, "device_model", DeviceInfo.getDeviceModel());
        JsonUtils.put(json, "os_platform", "Android");
        JsonUtils.put(json, "os_version", DeviceInfo.getOsVersion());

        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, json.toString()));
    }

    /**
     * A null stream or line is skipped; a write error is logged and not rethrown.
     */
    private void saveOutputStream(FileOutputStream os, String log) {
        if (os != null && log != null) {
            try {
                os.write((log + "\n").getBytes());
            } catch (IOException e) {
                Log.e("QRTCDroid", "QNFileLogHelper e: " + e.getMessage());
            }
        }
    }

    private String getInfoFileName(String logFileName) {
        String infoFileName = null;
        // Cut at the first ".log", e.g. "x.log.1" gives "x-qnloginfo.log"; names without ".log"
        // give null.
        if (logFileName != null && logFileName.contains(LOG_FILE_SUFFIX)) {
            int dotIndex = logFileName.indexOf(LOG_FILE_SUFFIX);
            infoFileName = logFileName.substring(0, dotIndex) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return infoFileName;
    }

    class FileComparator implements Comparator<File> {
        private FileComparator() {
        }

        @Override
        public int compare(File a, File b) {
            // Orders files by last-modified time, oldest first, which both pruning and getLogFiles
            // rely on.
            return Long.compare(a.lastModified(), b.lastModified());
        }
    }

    /**
     * Calls come on the handler thread, not on the caller's thread.
     */
    public interface LogReportCallback {
        void onReportSuccess(String logFileName);

        void onReportError(String logFileName, String errorMsg);
    }
}
