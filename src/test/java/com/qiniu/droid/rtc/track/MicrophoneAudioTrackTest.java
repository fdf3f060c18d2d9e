/*
 * Robolectric tests for the microphone audio track. Each test starts from a harness initialised
 * with audio, a microphone track made from a default config, and the shared audio engine, and
 * RTCCore is deinitialised after each test. The tests call the track's setters and then check
 * three things: the values read back, the SDK log lines and "APIFired" native events the harness
 * captures, and frames delivered to frame listeners once microphoneRecords has set the recorded
 * sample.
 */
package com.qiniu.droid.rtc.track;

import android.util.Log;

import com.qiniu.droid.rtc.QNAudioFilter;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioQuality;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.RTCCore;
import com.qiniu.droid.rtc.core.RtcHarness;
import com.qiniu.droid.rtc.renderer.audio.AudioEngine;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.qiniu.droid.rtc.core.RtcHarness.microphoneRecords;
import static com.qiniu.droid.rtc.core.RtcHarness.nativeEvents;
import static com.qiniu.droid.rtc.core.RtcHarness.sdkLogs;
import static com.qiniu.droid.rtc.core.RtcHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneAudioTrackTest {
    /**
     * The harness instance sets up the core; its static helpers read the captured logs and native
     * events and poll for conditions.
     */
    private final RtcHarness h = new RtcHarness();
    private QNMicrophoneAudioTrack track;
    private AudioEngine engine;

    @Before
    public void setUp() {
        // The track and the engine are fetched from RTCCore only after this initialisation.
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        track = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig());
        engine = RTCCore.getAudioEngine();
    }

    @After
    public void tearDown() {
        // Each test ends with the core deinitialised, so the next setUp initialises it again.
        RTCCore.deinit();
    }

    @Test
    public void earMonitorAndPlayingVolumeLiveOnTheNativeTrackUntilItIsDestroyed() {
        track.setEarMonitorEnabled(true);
        track.setPlayingVolume(0.4f);
        assertTrue(track.isEarMonitorEnabled());
        assertEquals(0.4f, track.getPlayingVolume(), 0f);
        // No recording has started, so the level read here is expected to be zero.
        assertEquals(0f, track.getVolumeLevel(), 0f);

        // After destroy the getters return false and 0 instead of the values set above, and each
        // call on the dead track logs a warning starting with "Invalid track".
        track.destroy();
        assertFalse(track.isEarMonitorEnabled());
        assertEquals(0f, track.getPlayingVolume(), 0f);
        assertEquals(0f, track.getVolumeLevel(), 0f);
        assertTrue(sdkLogs(Log.WARN).stream().anyMatch(m -> m.startsWith("Invalid track")));
    }

    @Test
    public void filtersAreKeptWhenTheNativeTrackTakesThemAndMixersGoByHandle() {
        // An empty anonymous filter, so it is a plain filter and not one of the mixers used below.
        QNAudioFilter filter = new QNAudioFilter() {
        };
        assertTrue(track.addAudioFilter(filter));
        // A second add of the same filter fails, and a second remove fails and logs the "No target
        // QNAudioFilter found!" warning.
        assertFalse("the native track has it already", track.addAudioFilter(filter));
        assertTrue(track.removeAudioFilter(filter));
        assertFalse(track.removeAudioFilter(filter));
        assertTrue(sdkLogs(Log.WARN).contains("No target QNAudioFilter found!"));

        // Music, effect and source mixers are all accepted as filters.
        QNAudioMusicMixer music = RTCCore.createMusicMixer("a.mp3", null);
        assertTrue(track.addAudioFilter(music));
        assertTrue(track.addAudioFilter(RTCCore.createEffectMixer(null)));
        assertTrue(track.addAudioFilter(RTCCore.createSourceMixer(null)));
        assertTrue(track.removeAudioFilter(music));
        RTCCore.createMusicMixer("b.mp3", null);
        // Once the music mixer has been removed, adding it again fails; the assertion message ties
        // this to the mixer having no handle.
        assertFalse("a released mixer has no handle", track.addAudioFilter(music));
    }

    @Test
    public void volumeIsRangeCheckedAppliedAsGainAndReportedOnLargeMoves() {
        // Both values are rejected: each logs "Not support parameter" and neither sends an
        // APIFired event.
        track.setVolume(11);
        track.setVolume(-1);
        assertEquals(2, sdkLogs(Log.WARN).stream().filter("Not support parameter"::equals).count());
        assertTrue(nativeEvents("APIFired").isEmpty());

        // The gain follows every accepted call and ends at 2.3. Only two events are sent, though:
        // the 0.1 step from 2.0 to 2.1 is not reported, while the move on to 2.3 is, so the second
        // event carries "volume":2.3.
        track.setVolume(2.0);
        track.setVolume(2.1);
        track.setVolume(2.3);
        assertEquals(2.3, engine.microphoneCallback.gain, 0);
        assertEquals(2, nativeEvents("APIFired").size());
        assertTrue(nativeEvents("APIFired").get(1).optString("Parameters").contains("\"volume\":2.3"));
    }

    @Test
    public void listenersAreSetOnTheEngineAndReported() throws Exception {
        QNMicrophoneEventListener errors = (code, message) -> { };
        track.setMicrophoneEventListener(errors);
        // The engine's record-error callback holds the very listener instance that was passed in.
        assertSame(errors, engine.recordErrorCallback.errorListener);

        // one frame listener at a time; null removes it
        microphoneRecords((short) 1000);
        // The second frame listener replaces the first, so the first counter must stay at 0 while
        // the second counts frames.
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        track.setAudioFrameListener(counting(first));
        track.setAudioFrameListener(counting(second));
        assertTrue(track.startRecording());
        waitFor("frames", () -> second.get() >= 3);
        assertEquals(0, first.get());
        track.setAudioFrameListener(null);
        int frames = second.get();
        // After the listener is cleared, 100 ms of sleep must add no frames to the second counter.
        Thread.sleep(100);
        assertEquals(frames, second.get());
        assertTrue(track.stopRecording());

        // The first of the four events is SetMicrophoneEventListener, and the fourth carries
        // "valid_listener":false.
        assertEquals(4, nativeEvents("APIFired").size());
        assertEquals("SetMicrophoneEventListener", nativeEvents("APIFired").get(0).optString("APIName"));
        assertTrue(nativeEvents("APIFired").get(3).optString("Parameters").contains("\"valid_listener\":false"));
    }

    @Test
    public void deinitWithTwoMicrophoneTracksStopsTheEngineOnceAndTearsAllDown() {
        // A second track at 16000 Hz mono, so deinit has two microphone tracks to tear down.
        RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig().setAudioQuality(new QNAudioQuality(16000, 1)));
        RTCCore.deinit();
        assertNull(RtcHarness.manager());
        // The harness manager is gone after deinit, and the error about stopping the AudioManager
        // while UNINITIALIZED is expected here.
        assertTrue(sdkLogs(Log.ERROR).contains("Trying to stop AudioManager in incorrect state: UNINITIALIZED"));
        // Destroying the old track after deinit must not stop a new init from creating a manager.
        track.destroy();
        h.init(null);
        assertNotNull(RtcHarness.manager());
    }

    @Test
    public void aTrackMadeAfterAnotherWasDestroyedRecordsInItsOwnFormat() throws Exception {
        // The setUp track is destroyed first, so the new 32000 Hz stereo track is the only one
        // recording.
        track.destroy();
        assertFormatRecorded(32000, 2);
    }

    @Test
    public void aTrackRecords44100HzStereo() throws Exception {
        assertFormatRecorded(44100, 2);
    }

    /**
     * Sets the recorded sample, makes a track with the given quality, and checks that the first
     * frame reports that rate and channel count. The list is written by the listener and read by
     * the polling loop, so it is a CopyOnWriteArrayList.
     */
    private void assertFormatRecorded(int sampleRate, int channels) throws Exception {
        microphoneRecords((short) 1000);
        QNMicrophoneAudioTrack other = RTCCore.createMicrophoneTrack(
                new QNMicrophoneAudioTrackConfig().setAudioQuality(new QNAudioQuality(sampleRate, channels)));
        List<String> formats = new CopyOnWriteArrayList<>();
        // Each frame adds "rate/channels", for example "44100/2".
        other.setAudioFrameListener((data, size, bits, rate, count) -> formats.add(rate + "/" + count));
        assertTrue(other.startRecording());
        waitFor("frames", () -> !formats.isEmpty());
        assertEquals(sampleRate + "/" + channels, formats.get(0));
    }

    /**
     * Builds a listener that ignores the audio data and counts the calls.
     */
    private static QNAudioFrameListener counting(AtomicInteger count) {
        return (data, size, bits, rate, channels) -> count.incrementAndGet();
    }
}
