/*
 * Robolectric tests that drive RTCCore's static lifecycle (init, initAudio, creating tracks,
 * mixers and clients, then deinit) and check the results through RtcHarness. The harness reads
 * RTCCore's private manager field by reflection, parses the JSON events logged under the native
 * tag, and filters the SDK's own log lines. Every factory call made before init is expected to
 * return null. Client callbacks are posted to the main looper, so the tests idle it with
 * ShadowLooper before they read what a listener recorded.
 */
package com.qiniu.droid.rtc.core;

import android.os.Looper;
import android.util.Log;

import com.qiniu.droid.qcrash.QCrash;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioQuality;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.renderer.audio.AudioEngine;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static com.qiniu.droid.rtc.core.RtcHarness.manager;
import static com.qiniu.droid.rtc.core.RtcHarness.nativeEvents;
import static com.qiniu.droid.rtc.core.RtcHarness.sdkLogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RTCCoreTest {
    /**
     * Supplies the application context and the route list that init registers as its route
     * listener.
     */
    private final RtcHarness h = new RtcHarness();

    @After
    public void tearDown() {
        // Clears RTCCore's static state so the next test's init is not ignored as "Already init".
        RTCCore.deinit();
    }

    /** A client listener that records the states it is given, and on which thread. */
    private static QNClientEventListener recording(List<String> calls) {
        // A single handler serves every listener method, so any callback is recorded as its name
        // plus first argument, with " on main" added when it runs on the main looper's thread.
        return (QNClientEventListener) Proxy.newProxyInstance(QNClientEventListener.class.getClassLoader(),
                new Class<?>[]{QNClientEventListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0] + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
                    // The disconnect reason is recorded as its own entry, which is how the leave
                    // test sees "LEAVE" after the state change.
                    if (args.length > 1 && args[1] instanceof QNConnectionDisconnectedInfo) {
                        calls.add(((QNConnectionDisconnectedInfo) args[1]).getReason().name());
                    }
                    return null;
                });
    }

    @Test
    public void initPostsInfoAndConfiguresCrashReporterOnceAndDeinitTearsAllDown() {
        // Deinit before any init must only log an error, not throw.
        RTCCore.deinit();
        assertTrue(sdkLogs(Log.ERROR).contains("deinit without init QNRTC!"));

        h.init(null);
        RTCManager first = manager();
        assertNotNull(first);
        // Init posts exactly one BaseInfo event, whose BundleId is the app's package name, and one
        // PlatInfo event.
        assertEquals(1, nativeEvents("BaseInfo").size());
        assertEquals(h.context.getPackageName(), nativeEvents("BaseInfo").get(0).optString("BundleId"));
        assertEquals(1, nativeEvents("PlatInfo").size());
        // Init registers the crash reporter for the SDK's package together with its native library
        // name, and also for a second package.
        assertTrue(QCrash.getConfigs().stream().anyMatch(c -> c.getPackageName().equals("com.qiniu.droid")
                && c.getSoNames().contains("libqndroid_rtc.so")));
        assertTrue(QCrash.getConfigs().stream().anyMatch(c -> c.getPackageName().equals("org.britevel")));

        // A second init is ignored: the same manager stays in place and an error is logged.
        RTCCore.init(h.context, new QNRTCSetting(), null);
        assertSame(first, manager());
        assertTrue(sdkLogs(Log.ERROR).contains("Already init QNRTC!"));

        // One resource of each kind is built here (a microphone with ear monitoring, a music
        // mixer, a view bound to the EGL context and a client), so that deinit's teardown can be
        // checked on each of them.
        RTCCore.initAudio(new RTCSdkConfig());
        QNMicrophoneAudioTrack microphone = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig());
        microphone.setEarMonitorEnabled(true);
        RTCAudioMusicMixer music = (RTCAudioMusicMixer) RTCCore.createMusicMixer("music.mp3", null);
        QNSurfaceView view = new QNSurfaceView(h.context);
        view.init(RTCCore.getEglBaseContext(), null);
        List<String> calls = new ArrayList<>();
        RTCCore.createClient(new QNRTCClientConfig(), recording(calls));

        RTCCore.deinit();
        // Runs any posted work; the still empty calls list then shows that no event from the
        // destroyed manager reached the client listener.
        ShadowLooper.idleMainLooper();
        assertNull(manager());
        // The old manager reports its own id as no longer alive.
        assertFalse(first.isAlive(first.getManagerId()));
        assertFalse("the track is destroyed", microphone.isEarMonitorEnabled());
        assertFalse(music.hasNativeHandle());
        assertNull("the view is released", view.eglRenderer.getEglContext());
        assertTrue("events of a destroyed manager are dropped", calls.isEmpty());
        assertTrue(first.localTracks.isEmpty());
        // After deinit the factories return null, just as they do before init.
        assertNull(RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig()));

        // A fresh init is accepted after deinit, gives a live manager and posts a second BaseInfo
        // event.
        h.init(null);
        assertTrue(manager().isAlive(manager().getManagerId()));
        assertEquals(2, nativeEvents("BaseInfo").size());
    }

    @Test
    public void initAudioStartsTheEngineWithTheRouteListenerAndReportsTheNetwork() {
        // With a default setting the only route reported is SPEAKER_PHONE, with a matching
        // DeviceChanged event, and one NetworkType event is posted.
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        AudioEngine engine = RTCCore.getAudioEngine();
        assertEquals(AudioEngine.AudioEngineState.STARTED, engine.state);
        assertNotNull(engine.audioDeviceModule);
        assertTrue(engine.deviceListener instanceof RTCManager.AudioEngineListener);
        assertEquals(List.of(QNAudioDevice.SPEAKER_PHONE), h.routes);
        assertEquals("SPEAKER_PHONE", nativeEvents("DeviceChanged").get(0).optString("Description"));
        assertEquals(1, nativeEvents("NetworkType").size());
        assertEquals(h.context, RTCCore.getContext());
    }

    @Test
    public void microphoneTrackIsWiredIntoTheEngine() {
        // Returns null before init.
        assertNull("before init", RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig()));
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        AudioEngine engine = RTCCore.getAudioEngine();
        // Asks for 16 kHz stereo with communication mode on, so the engine's format and scene can
        // be traced back to this config.
        QNMicrophoneAudioTrack track = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig()
                .setAudioQuality(new QNAudioQuality(16000, 2)).setCommunicationModeOn(true));

        // Creating the track makes it the engine's state listener, adds it to the manager's local
        // tracks and moves the engine from STARTED to RUNNING in the track's format; communication
        // mode shows up as VOICE_CHAT in the latest AudioModeChanged event.
        assertSame(track, engine.stateListener);
        assertTrue(manager().localTracks.contains(track));
        assertEquals(AudioEngine.AudioEngineState.RUNNING, engine.state);
        assertEquals(16000, engine.audioFormat.getSampleRate());
        assertEquals(2, engine.audioFormat.getChannels());
        assertEquals("VOICE_CHAT", nativeEvents("AudioModeChanged").get(nativeEvents("AudioModeChanged").size() - 1).optString("AudioScene"));

        // Destroying the track removes it from the manager's local tracks.
        track.destroy();
        assertFalse(manager().localTracks.contains(track));
    }

    @Test
    public void recordParamsFollowTheChannelOverrideAndTheLowSampleRateRules() {
        // The Mono record channel override wins over the track's request: it asks for 32000 Hz
        // stereo and records 32000 Hz with 1 channel.
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig().setAudioRecordChannel(RTCSdkConfig.AudioRecordChannel.Mono));
        RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig().setAudioQuality(new QNAudioQuality(32000, 2)));
        assertEquals(1, RTCCore.getAudioEngine().audioFormat.getChannels());
        assertEquals(32000, RTCCore.getAudioEngine().audioFormat.getSampleRate());
        // Deinit is needed so that the init that follows, with a different device model, is
        // accepted.
        RTCCore.deinit();

        // a model on the 16 kHz list records at 16 kHz whatever the track asks for
        ShadowBuild.setModel("MI 8");
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig().setAudioQuality(new QNAudioQuality(32000, 2)));
        assertEquals(16000, RTCCore.getAudioEngine().audioFormat.getSampleRate());
        // The forced downgrade is logged at error level and names the model.
        assertTrue(sdkLogs(Log.ERROR).contains("Should use low audio sample rate (16kHz) on MI 8"));
    }

    @Test
    public void otherTracksAreMadeWithTheirSources() {
        // The camera factory also returns null before init.
        assertNull(RTCCore.createCameraTrack(new QNCameraVideoTrackConfig()));
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        assertNotNull(RTCCore.createCustomAudioTrack(new QNCustomAudioTrackConfig()));

        // The camera track is already capturing when it is returned, faces the requested side, and
        // its video source holds the same capturer.
        CameraVideoTrackImpl camera = (CameraVideoTrackImpl) RTCCore.createCameraTrack(new QNCameraVideoTrackConfig().setCameraFacing(QNCameraFacing.BACK));
        assertTrue(camera.capturer.isCapturing());
        assertEquals(QNCameraFacing.BACK, camera.capturer.getCameraFacing());
        assertSame(camera.capturer, camera.videoTrackSource.capturer);

        // The screen source's output follows the encoder config, here 1280x720 at 15 fps.
        ScreenVideoTrackImpl screen = (ScreenVideoTrackImpl) RTCCore.createScreenTrack(new QNScreenVideoTrackConfig()
                .setVideoEncoderConfig(new QNVideoEncoderConfig(1280, 720, 15)));
        assertEquals(1280, screen.videoTrackSource.getOutputWidth());
        assertEquals(15, screen.videoTrackSource.getOutputFrameRate());
        CustomVideoTrackImpl custom = (CustomVideoTrackImpl) RTCCore.createCustomVideoTrack(new QNCustomVideoTrackConfig());
        // A custom video track made without an encoder config reports an output width of 0.
        assertEquals(0, custom.videoTrackSource.getOutputWidth());
        // The four tracks counted are the custom audio, camera, screen and custom video tracks.
        assertEquals(4, manager().localTracks.size());

        // Destroying the camera track stops its capturer and drops the count from 4 to 3.
        camera.destroy();
        assertFalse(camera.capturer.isCapturing());
        assertEquals(3, manager().localTracks.size());
    }

    @Test
    public void oneClientAtATimeAndLeaveIsReportedOnTheMainThread() {
        List<String> calls = new ArrayList<>();
        // Returns null before init; once a client exists, a second createClient also returns null.
        assertNull(RTCCore.createClient(new QNRTCClientConfig(), recording(calls)));
        h.init(null);
        QNRTCClient client = RTCCore.createClient(new QNRTCClientConfig(), recording(calls));
        assertNotNull(client);
        assertNull(RTCCore.createClient(new QNRTCClientConfig(), recording(calls)));

        // leave does not call the listener on the caller's stack; after the main looper runs,
        // exactly one DISCONNECTED change arrives on the main thread, with reason LEAVE.
        client.leave();
        assertTrue("delivered through the main looper", calls.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onConnectionStateChanged " + QNConnectionState.DISCONNECTED + " on main", "LEAVE"), calls);
    }

    @Test
    public void creatingAMixerReleasesThePreviousOneOfItsKind() {
        // The effect mixer factory returns null before init.
        assertNull(RTCCore.createEffectMixer(null));
        h.init(null);
        RTCAudioMusicMixer music = (RTCAudioMusicMixer) RTCCore.createMusicMixer("a.mp3", null);
        RTCAudioEffectMixer effect = (RTCAudioEffectMixer) RTCCore.createEffectMixer(null);
        RTCAudioSourceMixer source = (RTCAudioSourceMixer) RTCCore.createSourceMixer(null);
        assertTrue(music.hasNativeHandle() && effect.hasNativeHandle() && source.hasNativeHandle());

        // A new music mixer releases the native handle of the previous music mixer only; the
        // effect mixer keeps its own.
        QNAudioMusicMixer second = RTCCore.createMusicMixer("b.mp3", null);
        assertFalse(music.hasNativeHandle());
        assertTrue(((RTCAudioMusicMixer) second).hasNativeHandle());
        assertTrue(effect.hasNativeHandle());
        // The same rule holds for the effect and source mixers: each replaces only its own kind.
        RTCCore.createEffectMixer(null);
        RTCCore.createSourceMixer(null);
        assertFalse(effect.hasNativeHandle() || source.hasNativeHandle());
    }

    @Test
    public void audioFrameListenersMixerAndAccessors() {
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        AudioEngine engine = RTCCore.getAudioEngine();
        // Two distinct no-op listeners, so the test can tell a replacement from an addition.
        QNAudioFrameListener first = (data, size, bits, rate, channels) -> { };
        QNAudioFrameListener second = (data, size, bits, rate, channels) -> { };
        RTCCore.setAudioFrameListener(first);
        // Setting a listener replaces the earlier one rather than adding to the list, and null
        // empties the list.
        RTCCore.setAudioFrameListener(second);
        assertEquals(List.of(second), engine.playDataCallback.frameListeners);
        RTCCore.setAudioFrameListener(null);
        assertEquals(List.of(), engine.playDataCallback.frameListeners);

        // getMixer hands back the same instance on each call, and that instance is bound to the
        // current audio engine.
        assertSame(RTCCore.getMixer(), RTCCore.getMixer());
        assertSame(engine, RTCCore.getMixer().audioEngine);
        assertNotNull(RTCCore.getEglBaseContext());
    }
}
