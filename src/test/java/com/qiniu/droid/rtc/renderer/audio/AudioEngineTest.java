/*
 * Robolectric tests of the audio engine as reached through RTCCore: route choice among earpiece,
 * speaker, wired headset and Bluetooth SCO, the AudioManager mode for each scene, and microphone
 * capture, gain and ear-monitor playout. Device state is faked with Robolectric shadows: the
 * telephony feature, headset-plug and SCO broadcasts, a shadow Bluetooth adapter, and the
 * AudioRecord source set by microphoneRecords. Results are read from the harness's route list, the
 * shadow AudioManager, the native event log, and the frames gathered by Frames. Frame delivery is
 * awaited with waitFor, which also idles the main looper, and tearDown deinits and clears the
 * record source so fake input does not carry over to the next test.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.qiniu.droid.rtc.QNAudioQuality;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.RTCCore;
import com.qiniu.droid.rtc.core.RtcHarness;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.qiniu.droid.rtc.core.RtcHarness.microphoneRecords;
import static com.qiniu.droid.rtc.core.RtcHarness.nativeEvents;
import static com.qiniu.droid.rtc.core.RtcHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private final RtcHarness h = new RtcHarness();
    /**
     * Taken from the same context as the engine, so the speaker, SCO and mode asserts read the
     * state the engine set.
     */
    private final AudioManager audioManager = (AudioManager) h.context.getSystemService(Context.AUDIO_SERVICE);

    @After
    public void tearDown() {
        RTCCore.deinit();
        ShadowAudioRecord.clearSource();
    }

    /**
     * The tests show that with this feature on an EARPIECE route is offered, and with it off only
     * the speaker is.
     */
    private void setTelephony(boolean telephony) {
        shadowOf(h.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
    }

    /**
     * A state of 1 plugs the headset and 0 unplugs it; the looper is idled so the broadcast is
     * handled before the route is read.
     */
    private void plugHeadset(int state) {
        h.context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        ShadowLooper.idleMainLooper();
    }

    private QNAudioDevice route() {
        return h.routes.get(h.routes.size() - 1);
    }

    private static JSONObject lastMode() {
        List<JSONObject> modes = nativeEvents("AudioModeChanged");
        return modes.get(modes.size() - 1);
    }

    /** The samples of the frames a listener got, by frame. */
    private static final class Frames {
        /**
         * Both lists are appended from the listener and read by the test while waitFor polls.
         */
        final List<short[]> frames = new CopyOnWriteArrayList<>();
        final List<String> formats = new CopyOnWriteArrayList<>();

        /**
         * Matches the frame listener's signature so frames::add can be passed as one; size is in
         * bytes, so a 640-byte frame yields 320 samples.
         */
        void add(ByteBuffer data, int size, int bits, int rate, int channels) {
            short[] samples = new short[size / 2];
            // Reads through a duplicate in native order, which leaves the caller's buffer position
            // untouched and matches the order microphoneRecords writes in.
            data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
            frames.add(samples);
            formats.add(bits + "/" + rate + "/" + channels);
        }

        short[] last() {
            return frames.get(frames.size() - 1);
        }
    }

    @Test
    public void defaultRouteAndSpeakerphoneChoiceAreReportedOnce() {
        // With speakerphone off by default and telephony present the first route is EARPIECE; the
        // repeated setSpeakerphoneOn(true) is reported once, so three reports and three
        // DeviceChanged events result.
        setTelephony(true);
        h.initWithAudio(new QNRTCSetting().setDefaultAudioRouteToSpeakerphone(false), new RTCSdkConfig());
        assertEquals(List.of(QNAudioDevice.EARPIECE), h.routes);
        RTCCore.setSpeakerphoneOn(true);
        RTCCore.setSpeakerphoneOn(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        RTCCore.setSpeakerphoneOn(false);
        assertEquals(List.of(QNAudioDevice.EARPIECE, QNAudioDevice.SPEAKER_PHONE, QNAudioDevice.EARPIECE), h.routes);
        assertEquals(3, nativeEvents("DeviceChanged").size());
        RTCCore.deinit();

        // no telephony, no earpiece
        setTelephony(false);
        // Clears the routes the previous init reported, so only the new init's reports are
        // compared.
        h.routes.clear();
        h.initWithAudio(new QNRTCSetting().setDefaultAudioRouteToSpeakerphone(false), new RTCSdkConfig());
        // Without telephony, asking for the speaker to be off still leaves SPEAKER_PHONE as the
        // only route reported.
        RTCCore.setSpeakerphoneOn(false);
        assertEquals(List.of(QNAudioDevice.SPEAKER_PHONE), h.routes);
    }

    @Test
    public void routePrioritiesForcedSpeakerThenWiredHeadsetThenEarpiece() {
        // Expected order: a forced speaker beats a wired headset, which beats the earpiece; the
        // wired headset does not turn communication mode on, and unplugging it falls back to the
        // earpiece.
        setTelephony(true);
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        plugHeadset(1);
        assertEquals(QNAudioDevice.WIRED_HEADSET, route());
        assertEquals("false", lastMode().optString("CommunicationModeOn"));
        RTCCore.setSpeakerphoneOn(true);
        assertEquals(QNAudioDevice.SPEAKER_PHONE, route());
        RTCCore.setSpeakerphoneOn(false);
        assertEquals(QNAudioDevice.WIRED_HEADSET, route());
        plugHeadset(0);
        assertEquals(QNAudioDevice.EARPIECE, route());
    }

    /**
     * Grants the Bluetooth permissions, makes SCO available off call and registers one connected
     * headset with the adapter's profile proxy before init; once a microphone track exists the
     * Bluetooth manager is SCO_CONNECTING, while the route is not yet BLUETOOTH.
     */
    private BluetoothDevice connectBluetoothHeadset() {
        Application app = (Application) h.context;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig());
        assertEquals(BluetoothState.SCO_CONNECTING, RTCCore.getAudioEngine().bluetoothManager.bluetoothState);
        assertNotEquals(QNAudioDevice.BLUETOOTH, route());
        return device;
    }

    @Test
    public void bluetoothHeadsetTakesTheRouteOnceScoConnectsAndKeepsItOnSpeakerOn() {
        BluetoothDevice device = connectBluetoothHeadset();
        // Only the SCO connected broadcast gives the route to Bluetooth; the DeviceChanged
        // description then carries the device name, and communication mode is on.
        h.context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(QNAudioDevice.BLUETOOTH, route());
        List<JSONObject> changes = nativeEvents("DeviceChanged");
        assertEquals("BLUETOOTH:" + device.getName(), changes.get(changes.size() - 1).optString("Description"));
        assertEquals("true", lastMode().optString("CommunicationModeOn"));

        // A speaker request while on Bluetooth keeps the route: SCO stays on and the speakerphone
        // stays off.
        RTCCore.setSpeakerphoneOn(true);
        assertEquals(QNAudioDevice.BLUETOOTH, route());
        assertTrue(audioManager.isBluetoothScoOn());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void scoThatDoesNotConnectInTimeFallsBack() {
        connectBluetoothHeadset();
        // Advancing 4 s with no SCO connected broadcast leaves the headset unavailable, SCO off,
        // and BLUETOOTH never reported.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        BluetoothManager bluetooth = RTCCore.getAudioEngine().bluetoothManager;
        assertEquals(BluetoothState.HEADSET_UNAVAILABLE, bluetooth.bluetoothState);
        assertFalse(audioManager.isBluetoothScoOn());
        assertFalse(h.routes.contains(QNAudioDevice.BLUETOOTH));
    }

    @Test
    public void audioSceneSetsTheModeAndMuteReachesThePlayout() throws Exception {
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        QNMicrophoneAudioTrack track = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig());
        // VOICE_CHAT sets MODE_IN_COMMUNICATION, and DEFAULT returns to MODE_NORMAL.
        RTCCore.setAudioScene(QNAudioScene.VOICE_CHAT);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        RTCCore.setAudioScene(QNAudioScene.DEFAULT);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

        // DEFAULT: communication mode only while recording and playout are both ready
        microphoneRecords((short) 1000);
        // Recording alone leaves the mode normal; enabling the ear monitor starts playout, and
        // only then does the mode switch.
        assertTrue(track.startRecording());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        track.setEarMonitorEnabled(true);
        // the native side hears of the mode after it is set
        waitFor("playout", () -> lastMode().optString("NeedSoftAec").equals("true"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // Disabling the ear monitor ends playout and the mode returns to normal.
        track.setEarMonitorEnabled(false);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        track.stopRecording();

        // a wired headset defers the scene until it is unplugged
        plugHeadset(1);
        // While the wired headset is plugged in, VOICE_CHAT leaves the mode normal; the unplug
        // applies it.
        RTCCore.setAudioScene(QNAudioScene.VOICE_CHAT);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        plugHeadset(0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        AudioEngine engine = RTCCore.getAudioEngine();
        // The mute flag reaches the native player found through the device module's player handle.
        RTCCore.setMuted(true);
        assertTrue(QNRTCNative.isPlayerSpeakerMute(engine.audioDeviceModule.getPlayerHandle()));
        RTCCore.setMuted(false);
        assertFalse(QNRTCNative.isPlayerSpeakerMute(engine.audioDeviceModule.getPlayerHandle()));
    }

    @Test
    public void microphoneDataReachesTheTrackWithTheEngineFormatAndRecordingStateFollows() throws Exception {
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        QNMicrophoneAudioTrack track = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig()
                .setAudioQuality(new QNAudioQuality(16000, 2)));
        // The local track id parses to the native track handle that QNRTCNative.isRecording takes.
        long nativeTrack = Long.parseLong(((com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl) track).getLocalTrackId());
        Frames frames = new Frames();
        track.setAudioFrameListener(frames::add);
        // Alternating samples, so the first sample of each frame is 16384; a 320-sample frame at
        // 16 kHz stereo is 160 samples per channel, or 10 ms.
        microphoneRecords((short) 16384, (short) -8192);

        assertTrue(track.startRecording());
        assertTrue(QNRTCNative.isRecording(nativeTrack));
        waitFor("frames", () -> frames.frames.size() >= 2);
        assertEquals("16/16000/2", frames.formats.get(0));
        assertEquals(320, frames.last().length);
        assertEquals(16384, frames.last()[0]);
        // A level of 0.5 matches the larger sample: 16384 / 32768.
        assertEquals(0.5f, track.getVolumeLevel(), 0.01f);

        // The first stop returns true and clears the native recording flag; a second stop returns
        // false.
        assertTrue(track.stopRecording());
        assertFalse(QNRTCNative.isRecording(nativeTrack));
        assertFalse("stopped already", track.stopRecording());
    }

    @Test
    public void gainScalesAndClipsSamplesOutsideTheUnityBand() throws Exception {
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        QNMicrophoneAudioTrack track = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig());
        Frames frames = new Frames();
        track.setAudioFrameListener(frames::add);
        microphoneRecords((short) 20000, (short) -20000, (short) 1001);
        track.startRecording();

        // A gain of 0.995 counts as unity, so samples pass through unchanged.
        track.setVolume(0.995);
        waitFor("unity frames", () -> !frames.frames.isEmpty());
        assertEquals(20000, frames.last()[0]);
        assertEquals(1001, frames.last()[2]);

        // At 2.0, 20000 becomes 40000 and clips to 32767, -20000 clips to -32768, and 1001 becomes
        // 2002; the level reads 1 once samples clip. The test clears the list and waits for two
        // new frames, so the frame checked comes after the change.
        track.setVolume(2.0);
        frames.frames.clear();
        waitFor("doubled frames", () -> frames.frames.size() >= 2);
        short[] doubled = frames.last();
        assertEquals(Short.MAX_VALUE, doubled[0]);
        assertEquals(Short.MIN_VALUE, doubled[1]);
        assertEquals(2002, doubled[2]);
        assertEquals(1f, track.getVolumeLevel(), 0f);
    }

    @Test
    public void recorderThatCannotStartReportsTheErrorToTheListenerAndTheNativeSide() {
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        // A sample rate of 1,000,000 Hz cannot be recorded: startRecording returns false, the
        // listener gets code 23006 once, and the native SDKError event carries the same code.
        QNMicrophoneAudioTrack track = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig()
                .setAudioQuality(new QNAudioQuality(1_000_000, 1)));
        List<Integer> errors = new CopyOnWriteArrayList<>();
        track.setMicrophoneEventListener((code, message) -> errors.add(code));
        assertFalse(track.startRecording());
        assertEquals(List.of(23006), errors);
        assertEquals("23006", nativeEvents("SDKError").get(0).optString("ErrorCode"));
    }

    @Test
    public void earMonitorPlaysTheMicrophoneBackAtThePlayingVolume() throws Exception {
        h.initWithAudio(new QNRTCSetting(), new RTCSdkConfig());
        QNMicrophoneAudioTrack track = RTCCore.createMicrophoneTrack(new QNMicrophoneAudioTrackConfig());
        Frames played = new Frames();
        RTCCore.setAudioFrameListener(played::add);
        microphoneRecords((short) 1000);
        track.startRecording();
        // Gives capture time to run, so an empty list shows that recording alone plays nothing.
        Thread.sleep(50);
        assertTrue("no playout without the ear monitor", played.frames.isEmpty());

        // At a playing volume of 0.5 the recorded 1000 plays back as 500, in a 16-bit, 48000 Hz
        // mono format.
        track.setPlayingVolume(0.5f);
        track.setEarMonitorEnabled(true);
        waitFor("played frames", () -> played.frames.size() >= 2);
        assertEquals(500, played.last()[0]);
        assertEquals("16/48000/1", played.formats.get(0));

        track.setEarMonitorEnabled(false);
        // The first sleep lets playout settle after disabling; the count must then stay flat over
        // the next 100 ms.
        Thread.sleep(30);
        int count = played.frames.size();
        Thread.sleep(100);
        assertEquals(count, played.frames.size());
    }
}
