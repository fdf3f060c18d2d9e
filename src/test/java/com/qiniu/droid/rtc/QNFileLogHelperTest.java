/*
 * Robolectric tests of the SDK's file logging through QNFileLogHelper and RTCCore: which lines
 * reach the log files and their companion info files, how files are named, pruned and rotated, and
 * how uploads to a local LogServer report success or error and delete files. Each test clears the
 * helper singleton by reflection and points its report URL at a freshly started server. Files and
 * reports appear asynchronously, so the conditions are polled with waitFor. tearDown deinitializes
 * RTCCore, restores WebRTC's verbose debug output and stops the server.
 */
package com.qiniu.droid.rtc;

import android.util.Log;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.RTCCore;
import com.qiniu.droid.rtc.core.RtcHarness;
import com.qiniu.droid.rtc.qos.QosReporter;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtplayer.QNLogLevel;

import org.britevel.Logging;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.LogServer;

import static com.qiniu.droid.rtc.core.RtcHarness.sdkLogs;
import static com.qiniu.droid.rtc.core.RtcHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QNFileLogHelperTest {
    private final RtcHarness h = new RtcHarness();
    /**
     * The directory the helper keeps its log files in; the tests read and write it directly.
     */
    private final File dir = new File(h.context.getFilesDir(), "QNRTCLog");
    private final LogServer server = new LogServer();
    private QNFileLogHelper helper;

    /** Each test's app has files of its own: it gets a log helper of its own too. */
    @Before
    public void setUp() throws Exception {
        // Clearing mInstance makes getInstance build a helper for this test's context. Dropping
        // Logger's hook stops lines from reaching an earlier test's helper.
        Field instance = QNFileLogHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Logger.setFileLogHelper(null);
        helper = QNFileLogHelper.getInstance();
        // Port 0 asks for any free port; start returns the one it got, so reports go to this
        // test's server.
        helper.setReportUrl("http://127.0.0.1:" + server.start(0) + "/api/v1/data?repo=rtc_sdk_log&token=");
    }

    @After
    public void tearDown() {
        RTCCore.deinit();
        // Undoes the narrowing that the log-config test applies to WebRTC's output.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
        server.stop();
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so waitFor conditions can poll before the file
            // exists.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The last name from getLogFiles is taken as the current file; the rotation test relies on the
     * list being in that order.
     */
    private File newest() {
        List<String> files = helper.getLogFiles();
        return new File(dir, files.get(files.size() - 1));
    }

    /**
     * The info file inserts -qnloginfo before .log: 01-02-03-04-05.log gives
     * 01-02-03-04-05-qnloginfo.log.
     */
    private static File infoOf(File log) {
        return new File(log.getParent(), log.getName().replace(".log", "-qnloginfo.log"));
    }

    /** What the report callbacks were told, one line each. */
    private static final class Results implements QNUploadLogResultCallback {
        /**
         * Copy-on-write because the callbacks can add entries while the test thread polls the
         * size.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onReportSuccess(String logFileName) {
            calls.add("ok " + logFileName);
        }

        @Override
        public void onReportError(String logFileName, String errorMsg) {
            calls.add("error " + logFileName + " " + errorMsg);
        }
    }

    @Test
    public void logConfigSetsTheWebRtcOutputAndReachesTheNativeSide() {
        h.init(null);
        QNLogConfig config = new QNLogConfig(h.context).setLogLevel(QNLogLevel.WARNING);
        RTCCore.setLogConfig(config);
        // The same config object is handed on to the native side, not a copy.
        assertSame(config, QNRTCNative.getNativeLogConfig());
        Logging.i("LogTest", "info");
        Logging.w("LogTest", "warning");
        // A null level turns WebRTC's debug output off, so the error logged after it must not
        // appear; with WARNING before it, only "warning" passed.
        RTCCore.setLogConfig(new QNLogConfig(h.context).setLogLevel(null));
        Logging.e("LogTest", "error");
        assertEquals(List.of("warning"), ShadowLog.getLogsForTag("LogTest").stream().map(i -> i.msg).collect(Collectors.toList()));
    }

    @Test
    public void sdkLinesLandInLogFilesWithTheirInfoUntilDisabled() throws Exception {
        // No file helper is set on Logger yet, so this line must stay out of the file.
        Logger.info("logged before init");
        h.init(null);
        // Waits for init's own line, in the " I QNRTC: " form the helper writes, and for bundle_id
        // in the info file.
        waitFor("the log file and its info", () -> helper.getLogFiles() != null
                && read(newest()).contains(" I QNRTC: QNRTCCore init") && read(infoOf(newest())).contains("bundle_id"));
        File log = newest();
        // With no prefix set, the name is five two-digit fields, as in 01-02-03-04-05.log.
        assertTrue(log.getName(), log.getName().matches("\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.log"));
        assertFalse(read(log).contains("logged before init"));
        // The info file's first line is JSON whose bundle_id is the package name.
        assertEquals(h.context.getPackageName(), new JSONObject(read(infoOf(log)).split("\n")[0]).getString("bundle_id"));
        assertEquals(List.of(log.getName()), helper.getLogFiles());

        // Room info goes into the same info file as the device info.
        helper.setRoomInfoAndSave("user", "room", "app");
        waitFor("room info", () -> read(infoOf(log)).contains("\"room_name\":\"room\""));

        RTCCore.setFileLogEnabled(false);
        Logger.info("not in the file");
        // A fixed pause, because a line that must not be written gives no event to wait for.
        Thread.sleep(200);
        assertFalse(read(log).contains("not in the file"));
    }

    @Test
    public void newFilesTakeThePrefixOnlyTheNewestAreKeptAndFilesRotateAt3MiB() throws Exception {
        // mkdirs must succeed, so the directory is new before the stale files go in.
        assertTrue(dir.mkdirs());
        for (int i = 0; i < 3; i++) {
            File old = write(new File(dir, "old" + i + ".log"), "old");
            write(infoOf(old), "{}");
            // Modified 10, 9 and 8 minutes ago for i = 0, 1 and 2, so old0 is the oldest and old2
            // the newest.
            assertTrue(old.setLastModified(System.currentTimeMillis() - (10 - i) * 60_000L));
        }
        // A count of 0 is refused with a warning; 2 is then accepted.
        RTCCore.setLogFileMaxCount(0);
        assertTrue(sdkLogs(Log.WARN).contains("Log file count can not less than or equal to 0"));
        RTCCore.setLogFileMaxCount(2);
        // Files made from now on start with "room-".
        RTCCore.enableFileLogAt(true, "room");
        h.init(null);
        // its first line is written after the surplus files are deleted
        waitFor("the new file's first line", () -> helper.getLogFiles() != null && newest().getName().startsWith("room-")
                && newest().length() > 0);
        File first = newest();
        // With at most 2 files, old0 and old1 are deleted along with their info files, leaving
        // old2 and the new file.
        assertEquals(List.of("old2.log", first.getName()), helper.getLogFiles());
        assertFalse(infoOf(new File(dir, "old0.log")).exists());

        // A single line of 3 MiB (3,145,728 bytes) brings the file up to the rotation size.
        Logger.info("x".repeat(3 * 1024 * 1024));
        waitFor("3 MiB", () -> first.length() >= 3 * 1024 * 1024);
        // Waits past one second, so the rotated file's name cannot repeat the first file's.
        Thread.sleep(1100);
        Logger.info("after rotation");
        waitFor("rotation", () -> read(newest()).contains("after rotation") && !newest().equals(first));
        // Still at most 2: old2 is pruned and the first room file and its successor remain.
        assertEquals(List.of(first.getName(), newest().getName()), helper.getLogFiles());
    }

    @Test
    public void uploadLogReportsEveryFileWithItsInfoAndDeletesThem() throws Exception {
        h.init(null);
        // Waits for sdk_version so that the report's info array can be checked later.
        waitFor("the log file and its info", () -> helper.getLogFiles() != null && !helper.getLogFiles().isEmpty()
                && read(infoOf(newest())).contains("sdk_version"));
        File sdkLog = newest();
        // each report that deletes a file lets the next line open a new one; it must not take (and
        // empty) the SDK file's name, which is its second, whichever file is reported first
        Thread.sleep(1100);
        // Has no info file, so its report carries only the file name and its lines.
        File other = write(new File(dir, "other.log"), "a line\nanother line\n");
        Results results = new Results();
        RTCCore.uploadLog("user", results);
        waitFor("the reports", () -> results.calls.size() == 2);
        // Compared as a set because the two reports may finish in either order.
        assertEquals(Set.of("ok " + sdkLog.getName(), "ok other.log"), new HashSet<>(results.calls));
        assertEquals(2, server.getReports().size());
        for (JSONObject report : server.getReports()) {
            if (report.getString("file").equals("other.log")) {
                // Empty lines are dropped and each line is one entry, so index 1 of "a
                // line\nanother line\n" is "another line".
                assertEquals("another line", report.getJSONArray("logs").getString(1));
            } else {
                assertTrue(report.getJSONArray("info").getJSONObject(0).has("sdk_version"));
            }
        }
        // uploadLog deletes each file once its report succeeds.
        assertFalse(other.exists());
        assertFalse(sdkLog.exists());

        // any file, and nothing is deleted
        File anywhere = write(new File(h.context.getCacheDir(), "anywhere.txt"), "text");
        // Takes a path anywhere, even outside the log directory, and leaves the file in place.
        helper.reportLogFileByPath(anywhere.getAbsolutePath(), results);
        waitFor("by path", () -> results.calls.contains("ok anywhere.txt"));
        assertTrue(anywhere.exists());
    }

    @Test
    public void uploadLogAfterDeinitReportsTheFilesAndInitWorksAgain() throws Exception {
        h.init(null);
        Logger.info("a line before deinit");
        waitFor("the line", () -> helper.getLogFiles() != null && read(newest()).contains("a line before deinit"));
        // The upload below must still work with the SDK deinitialized.
        RTCCore.deinit();
        QosReporter.getInstance().uploadConfig.token = null; // as in the first upload of the process
        Results results = new Results();
        RTCCore.uploadLog("user", results);
        waitFor("the report", () -> !results.calls.isEmpty());
        assertTrue(results.calls.get(0), results.calls.get(0).startsWith("ok "));
        // Init must succeed again after an upload run without it.
        h.init(null);
        assertNotNull(RtcHarness.manager());
    }

    @Test
    public void reportErrorsForMissingDirectoryUnreadableAndFailedPosts() throws Exception {
        h.init(null);
        Results results = new Results();
        // Three failures, each with its own message and in call order: no such file, a directory
        // named like a log, and an info file that is not JSON, for which buildReportBody returns
        // null.
        helper.reportLogFile("missing.log", results);
        assertTrue(new File(dir, "folder.log").mkdirs());
        helper.reportLogFile("folder.log", results);
        write(infoOf(write(new File(dir, "bad.log"), "line")), "not json");
        helper.reportLogFile("bad.log", results);
        waitFor("three errors", () -> results.calls.size() == 3);
        assertEquals(List.of("error missing.log File not exist", "error folder.log Invalid log file path!",
                "error bad.log Invalid log file!"), results.calls);

        // With the server stopped the post fails, so the callback gets "Upload error : " plus the
        // cause, and the file is kept.
        server.stop();
        File kept = write(new File(dir, "kept.log"), "line");
        helper.reportLogFile("kept.log", results);
        waitFor("the failed post", () -> results.calls.size() == 4);
        assertTrue(results.calls.get(3), results.calls.get(3).startsWith("error kept.log Upload error : "));
        assertTrue(kept.exists());
        // Started again before tearDown stops it.
        server.start(0);
    }
}
