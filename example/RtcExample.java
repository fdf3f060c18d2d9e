/*
 * Runs one Robolectric test that calls RTCCore's static API step by step and prints each return
 * value: init and the audio engine, every track type, microphone settings, audio route and scene,
 * live recording, mixers, clients, logging with an upload, then deinit. After each group,
 * printEvents runs pending main-looper work and prints the new log lines tagged QNRTCNative, using
 * the static eventsShown as a cursor so no line prints twice. recordTone replaces the shadow
 * microphone's source with a generated tone before startRecording, so frames, level and gain have
 * real samples to act on. Later steps reuse the microphone and camera tracks made in step 3.
 */
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.qiniu.droid.rtc.QNAudioFilter;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNAudioVolumeInfo;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.core.RTCCore;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;
import com.qiniu.droid.rtplayer.QNLogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.LogServer;

/**
 * The RTC example: Robolectric is the Android host. It drives RTCCore through its jobs and prints
 * what each call returned and the events that came back (the native stand-in logs each platform
 * event as one JSON line).
 * Run: mvn -q test -Pexample -Dtest=RtcExample
 */
@RunWith(RobolectricTestRunner.class)
public class RtcExample {
    /**
     * Count of QNRTCNative log items already printed; printEvents prints from this index to the
     * end and then sets it to the list's size, so each line prints once.
     */
    private static int eventsShown;

    private static void print(String line) {
        System.out.println("[rtc] " + line);
    }

    /** Prints the platform events that came since the last call. */
    private static void printEvents() {
        // Running posted main-thread work first lets events logged by that work show up in this
        // batch rather than the next.
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("QNRTCNative");
        // When nothing new was logged, the range is empty and nothing prints.
        for (ShadowLog.LogItem item : events.subList(eventsShown, events.size())) {
            print("  native: " + item.msg);
        }
        eventsShown = events.size();
    }

    /** The host's microphone records a 440 Hz tone. */
    private static void recordTone() {
        // Every AudioRecord the shadow reads from afterwards gets its PCM from this source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index kept across reads, so each buffer continues the sine where the
            // last one stopped instead of restarting at phase zero.
            private long sample;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // duplicate shares the caller's bytes but has its own position and byte order, so
                // the absolute putShort calls fill the buffer in the platform's order without
                // moving the caller's position.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                // Two bytes per 16-bit sample; the i + 1 < sizeInBytes test skips a trailing odd
                // byte, e.g. 7 bytes get samples at offsets 0, 2 and 4.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    // Amplitude 12000 of a possible 32767; at the 48000 Hz default rate one 440 Hz
                    // cycle spans 48000 / 440 ≈ 109 samples.
                    out.putShort(i, (short) (12000 * Math.sin(2 * Math.PI * 440 * sample++ / 48000)));
                }
                // Reports the whole requested size as read, even when a trailing odd byte was left
                // unwritten.
                return sizeInBytes;
            }
        });
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // 1, 2: init and audio
        RTCCore.init(context, new QNRTCSetting(), device -> print("onAudioRouteChanged " + device));
        print("init");
        printEvents();
        // The printed state is the engine object's state field, read right after initAudio.
        RTCCore.initAudio(new RTCSdkConfig());
        print("initAudio: engine " + RTCCore.getAudioEngine().state);
        printEvents();

        // 3: tracks
        QNMicrophoneAudioTrack microphone = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig());
        print("createMicrophoneTrack -> " + microphone);
        print("createCustomAudioTrack -> " + RTCCore.createCustomAudioTrack(new QNCustomAudioTrackConfig()));
        // BACK overrides the config's FRONT default.
        QNCameraVideoTrack camera = RTCCore.createCameraTrack(new QNCameraVideoTrackConfig().setCameraFacing(QNCameraFacing.BACK));
        print("createCameraTrack -> " + camera);
        print("createScreenTrack -> " + RTCCore.createScreenTrack(new QNScreenVideoTrackConfig().setVideoEncoderConfig(new QNVideoEncoderConfig(1280, 720, 15))));
        print("createCustomVideoTrack -> " + RTCCore.createCustomVideoTrack(new QNCustomVideoTrackConfig()));
        printEvents();

        // 4: the microphone track
        microphone.setEarMonitorEnabled(true);
        print("isEarMonitorEnabled -> " + microphone.isEarMonitorEnabled());
        microphone.setEarMonitorEnabled(false);
        microphone.setPlayingVolume(0.6f);
        print("getPlayingVolume -> " + microphone.getPlayingVolume());
        print("getVolumeLevel -> " + microphone.getVolumeLevel());
        // QNAudioFilter declares no methods, so an empty anonymous instance serves as the app's
        // own filter.
        QNAudioFilter filter = new QNAudioFilter() {
        };
        // Adding the same filter twice, then removing it twice, prints how a duplicate add and the
        // removal of an absent filter are reported.
        print("addAudioFilter -> " + microphone.addAudioFilter(filter) + ", again -> " + microphone.addAudioFilter(filter));
        print("removeAudioFilter -> " + microphone.removeAudioFilter(filter) + ", again -> " + microphone.removeAudioFilter(filter));
        // Three volumes in a row, the last one, 11, beyond the 0 to 10 range given in setVolume's
        // comment.
        microphone.setVolume(2.0);
        microphone.setVolume(2.1);
        microphone.setVolume(11);
        microphone.setMicrophoneEventListener((code, message) -> print("microphone error " + code));
        microphone.setAudioFrameListener((data, size, bits, rate, channels) -> { });
        microphone.setAudioFrameListener(null);
        printEvents();

        // audio route, scene and mute
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RTCCore.setSpeakerphoneOn(false);
        // State 1 is a plug and state 0 an unplug; idling the looper after each delivers that
        // broadcast before the next is sent, so any route changes reach onAudioRouteChanged in
        // that order.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        RTCCore.setAudioScene(QNAudioScene.VOICE_CHAT);
        // QNAudioScene's comment says VOICE_CHAT always uses communication mode, so the printed
        // AudioManager mode is read right after the switch.
        print("setAudioScene(VOICE_CHAT): audio mode " + audioManager.getMode());
        RTCCore.setAudioScene(QNAudioScene.DEFAULT);
        RTCCore.setMuted(true);
        RTCCore.setMuted(false);
        printEvents();

        // microphone data, gain and ear monitor
        recordTone();
        // getAndIncrement() == 0 is true only for the first frame, so only that frame's format
        // prints, while the total count is read later.
        AtomicInteger recorded = new AtomicInteger();
        microphone.setAudioFrameListener((data, size, bits, rate, channels) -> {
            if (recorded.getAndIncrement() == 0) {
                print("first microphone frame: " + size + " bytes, " + bits + " bits, " + rate + " Hz, " + channels + " channel(s)");
            }
        });
        // The gain is set before startRecording, so it is in place for the level read below.
        microphone.setVolume(2.5);
        print("startRecording -> " + microphone.startRecording());
        // A real sleep, not looper idling: recording gets 200 ms of wall time before the frame
        // count and level are read.
        Thread.sleep(200);
        print("getVolumeLevel -> " + microphone.getVolumeLevel() + " after " + recorded.get() + " frames");
        AtomicInteger played = new AtomicInteger();
        RTCCore.setAudioFrameListener((data, size, bits, rate, channels) -> played.incrementAndGet());
        microphone.setEarMonitorEnabled(true);
        Thread.sleep(300);
        // Per QNAudioScene's comment, recording and playing at once is when the DEFAULT scene
        // enters communication mode, so this mode can be compared with the VOICE_CHAT one above.
        print("ear monitor on: played " + played.get() + " frames, audio mode " + audioManager.getMode());
        microphone.setEarMonitorEnabled(false);
        print("stopRecording -> " + microphone.stopRecording());
        RTCCore.setAudioFrameListener(null);
        printEvents();

        // 6: mixers
        QNAudioMusicMixer music = RTCCore.createMusicMixer("/sdcard/music.mp3", null);
        // Mixers are QNAudioFilter subtypes, so the music mixer can be added to the microphone
        // track as a filter.
        print("createMusicMixer -> " + music + ", added to the microphone -> " + microphone.addAudioFilter(music));
        print("createEffectMixer -> " + RTCCore.createEffectMixer(null));
        print("createSourceMixer -> " + RTCCore.createSourceMixer(null));
        // A second music mixer is made for another file, then the first is added again; the
        // printed results show what the second create returns and whether the first is still
        // accepted.
        print("createMusicMixer again -> " + RTCCore.createMusicMixer("/sdcard/other.mp3", null) + "; the first added again -> " + microphone.addAudioFilter(music));

        // 7
        RTCCore.setAudioFrameListener((data, size, bits, rate, channels) -> { });
        // Two getMixer calls are compared by reference to show whether the same object comes back.
        print("getMixer -> " + RTCCore.getMixer() + ", again the same: " + (RTCCore.getMixer() == RTCCore.getMixer()));
        print("getEglBaseContext -> " + RTCCore.getEglBaseContext());

        // 5: a client
        QNRTCClient client = RTCCore.createClient(new QNRTCClientConfig(), new ClientListener());
        // A second client with a null listener is created too, to print what the core returns for
        // it.
        print("createClient -> " + client + ", a second -> " + RTCCore.createClient(new QNRTCClientConfig(), null));
        // QNClientEventListener's events are delivered on the main thread, so idling the looper
        // after leave lets ClientListener print the disconnect here.
        client.leave();
        ShadowLooper.idleMainLooper();

        // log level, log files and their upload, to the stand-in log server
        RTCCore.setLogConfig(new QNLogConfig(context).setLogLevel(QNLogLevel.WARNING));
        RTCCore.setLogFileMaxCount(0);
        RTCCore.setLogFileMaxCount(5);
        // Gives background work 200 ms of wall time before the log files are listed.
        Thread.sleep(200);
        print("getLogFiles -> " + QNFileLogHelper.getInstance().getLogFiles());
        LogServer logServer = new LogServer();
        // start(0) lets the system pick a free port and returns it, so the report URL points at
        // this run's server.
        QNFileLogHelper.getInstance().setReportUrl("http://127.0.0.1:" + logServer.start(0) + "/api/v1/data?repo=rtc_sdk_log&token=");
        AtomicInteger reported = new AtomicInteger();
        // Both callbacks bump reported, so the wait below ends on a success or a failure alike.
        RTCCore.uploadLog("user", new QNUploadLogResultCallback() {
            @Override
            public void onReportSuccess(String logFileName) {
                print("uploaded " + logFileName);
                reported.incrementAndGet();
            }

            @Override
            public void onReportError(String logFileName, String errorMsg) {
                print("upload of " + logFileName + " failed: " + errorMsg);
                reported.incrementAndGet();
            }
        });
        // Polls every 10 ms until at least one result has come back.
        while (reported.get() < 1) {
            Thread.sleep(10);
        }
        // get(0) needs at least one report to have reached the server; the line count is the
        // length of that report's logs JSON array.
        print("the log server took " + logServer.getReports().size() + " report(s), the first with "
                + logServer.getReports().get(0).getJSONArray("logs").length() + " lines");
        logServer.stop();

        // The camera track is destroyed before deinit, and the final printEvents shows what deinit
        // logged.
        camera.destroy();
        RTCCore.deinit();
        print("deinit");
        printEvents();
    }

    /**
     * Prints each client event by name with its key argument; the remote track lists are not
     * printed.
     */
    private static class ClientListener implements QNClientEventListener {
        @Override
        public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
            // info says why the connection went DISCONNECTED, so its reason prints only when info
            // is present.
            print("onConnectionStateChanged " + state + (info == null ? "" : " " + info.getReason()));
        }

        @Override
        public void onUserJoined(String userId, String userData) {
            print("onUserJoined " + userId);
        }

        @Override
        public void onUserReconnecting(String userId) {
            print("onUserReconnecting " + userId);
        }

        @Override
        public void onUserReconnected(String userId) {
            print("onUserReconnected " + userId);
        }

        @Override
        public void onUserLeft(String userId) {
            print("onUserLeft " + userId);
        }

        @Override
        public void onUserPublished(String userId, List<QNRemoteTrack> remoteTracks) {
            print("onUserPublished " + userId);
        }

        @Override
        public void onUserUnpublished(String userId, List<QNRemoteTrack> remoteTracks) {
            print("onUserUnpublished " + userId);
        }

        @Override
        public void onSubscribed(String userId, List<QNRemoteAudioTrack> audioTracks, List<QNRemoteVideoTrack> videoTracks) {
            print("onSubscribed " + userId);
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
            print("onMessageReceived " + message);
        }

        @Override
        public void onMediaRelayStateChanged(String roomName, QNMediaRelayState state) {
            print("onMediaRelayStateChanged " + roomName + " " + state);
        }

        @Override
        public void onUserVolumeIndication(List<QNAudioVolumeInfo> volumeInfoList) {
            // Only the number of volume entries is printed.
            print("onUserVolumeIndication " + volumeInfoList.size());
        }
    }
}
