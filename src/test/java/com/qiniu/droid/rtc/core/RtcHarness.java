package com.qiniu.droid.rtc.core;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The app's side of RTCCore in tests: init with a route listener, and what came back. */
public class RtcHarness {
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets tests read the routes while the route listener appends to it from
     * any thread.
     */
    public final List<QNAudioDevice> routes = new CopyOnWriteArrayList<>();

    public void init(QNRTCSetting setting) {
        // Every route the core reports is appended in order, so tests can check both the sequence
        // and the count.
        RTCCore.init(context, setting, routes::add);
    }

    public void initWithAudio(QNRTCSetting setting, RTCSdkConfig config) {
        init(setting);
        RTCCore.initAudio(config);
    }

    /** The manager that RTCCore holds now (null when not initialised). */
    public static RTCManager manager() {
        try {
            // Reads the private static field by its name. If the field is renamed, every caller
            // fails with the AssertionError below.
            java.lang.reflect.Field field = RTCCore.class.getDeclaredField("manager");
            field.setAccessible(true);
            return (RTCManager) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The platform events of the given type that reached the native side, as it logged them. */
    public static List<JSONObject> nativeEvents(String event) {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QNRTCNative")) {
            // Only native log lines that start with "{" are parsed as events, and other lines are
            // skipped. A line that starts with "{" but is not valid JSON, or has no "event" key,
            // fails the test.
            if (item.msg.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(item.msg);
                    if (json.getString("event").equals(event)) {
                        events.add(json);
                    }
                } catch (JSONException e) {
                    throw new AssertionError(item.msg, e);
                }
            }
        }
        return events;
    }

    /** The messages the SDK logged at the given level (Log.WARN, say). */
    public static List<String> sdkLogs(int level) {
        // LogItem.type holds the android.util.Log priority, so level is compared with it directly.
        return ShadowLog.getLogsForTag("QNRTC").stream().filter(i -> i.type == level).map(i -> i.msg).collect(Collectors.toList());
    }

    /** The host's microphone: every 16-bit sample it records is the given one. */
    public static void microphoneRecords(short... samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // The duplicate leaves the recorder's buffer position and limit alone, and the
                // absolute puts write in native byte order. With samples (1000, -500) and 8 bytes
                // asked, the shorts are 1000, -500, 1000, -500.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                // The loop stops at i + 1 < sizeInBytes, so an odd trailing byte is left
                // unwritten. An empty samples array makes the modulo throw once two or more bytes
                // are asked for.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    out.putShort(i, samples[(i / 2) % samples.length]);
                }
                // Always reports the whole request as read, including an odd trailing byte.
                return sizeInBytes;
            }
        });
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time. A condition that already holds returns at once,
        // without idling the looper.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // The sleep gives background threads time to run between passes of the main looper.
            Thread.sleep(10);
        }
    }
}
