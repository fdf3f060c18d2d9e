// Stand-in for the native RTC engine (libqndroid_rtc): no media leaves the device. It hands out
// handles for tracks, clients, mixers and players; keeps each track's ear monitor, playing volume,
// recording state, filters and mixers; reads each platform event through its @CalledByNative
// getters (as the native code does) and logs it as one JSON line under the tag "QNRTCNative";
// keeps the level of the last microphone data; plays the microphone back through the device
// module's playout while a track's ear monitor is on; tells a client's listener that it is
// disconnected when it leaves; uploads log files through QNFileLogHelper. The Robolectric shadows
// in stubs/shadows hand the project's native methods to it.
package com.qiniu.droid.rtc.core;

import android.util.Log;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioEngine;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioFilter;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;

import org.britevel.CalledByNative;
import org.britevel.PeerConnectionFactory;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class QNRTCNative {
    private static final String TAG = "QNRTCNative";
    private static final AtomicLong lastHandle = new AtomicLong();

    /** What the engine keeps of one local track. */
    private static final class Track {
        final boolean microphone;
        volatile boolean earMonitor;
        volatile float playingVolume = 1.0f;
        volatile boolean recording;
        final List<RTCAudioFilter> filters = new CopyOnWriteArrayList<>();
        final Set<Long> mixers = ConcurrentHashMap.newKeySet();

        Track(boolean microphone) {
            this.microphone = microphone;
        }
    }

    /** What the engine keeps of one playout player. */
    private static final class Player {
        volatile boolean speakerMute;
        volatile boolean communicationMode;
    }

    private static final Map<Long, Track> tracks = new ConcurrentHashMap<>();
    private static final Map<Long, QNClientEventListener> clients = new ConcurrentHashMap<>();
    private static final Set<Long> mixers = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Player> players = new ConcurrentHashMap<>();
    private static volatile PeerConnectionFactory factory;
    private static volatile QNLogConfig logConfig;
    private static volatile float microphoneLevel;
    // the ear monitor is turned off and played under this lock, so no buffer plays after it is off
    private static final Object earMonitorLock = new Object();

    private static long newHandle() {
        return lastHandle.incrementAndGet();
    }

    /**
     * The setting is ignored; only the peer connection factory is built and kept, and every
     * createNative*Track call returns null until this has run.
     */
    public static void nativeInit(QNRTCSetting setting, String cachePath, boolean enableTesting,
                                  PeerConnectionFactoryUtils.Builder factoryBuilder) {
        factory = factoryBuilder.createPeerConnectionFactory();
        Log.i(TAG, "init, cache " + cachePath + ", testing " + enableTesting);
    }

    public static void nativeDestroy() {
        tracks.clear();
        clients.clear();
        mixers.clear();
        factory = null;
        microphoneLevel = 0;
        Log.i(TAG, "destroy");
    }

    /**
     * This is a fixed label, not the version of any native library.
     */
    public static String getNativeVersion() {
        return "native-stand-in";
    }

    public static void setNativeLogConfig(QNLogConfig config) {
        logConfig = config;
        Log.i(TAG, "log level " + config.getLogLevel());
    }

    public static QNLogConfig getNativeLogConfig() {
        return logConfig;
    }

    public static void postPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        logEvent(type, event);
    }

    public static void reportPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        logEvent(type, event);
    }

    public static void onPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        logEvent(type, event);
    }

    public static void onSDKError(PlatformEvent.EventSDKError error) {
        logEvent(PlatformEvent.PlatformEventType.SDKError, error);
    }

    /** Reads the event through its @CalledByNative getters into one JSON line. */
    private static void logEvent(PlatformEvent.PlatformEventType type, Object event) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", type.name());
            for (Method getter : event.getClass().getDeclaredMethods()) {
                if (getter.isAnnotationPresent(CalledByNative.class)) {
                    getter.setAccessible(true);
                    json.put(getter.getName().replaceFirst("^(get|is)", ""), String.valueOf(getter.invoke(event)));
                }
            }
        } catch (JSONException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("event " + type, e);
        }
        Log.i(TAG, json.toString());
    }

    private static long newTrack(boolean microphone) {
        long handle = newHandle();
        tracks.put(handle, new Track(microphone));
        return handle;
    }

    /**
     * Each track creation ignores its config and only registers a new handle, so capture
     * parameters such as size or sample rate are never read.
     */
    public static MicrophoneAudioTrackImpl createNativeMicrophoneTrack(QNMicrophoneAudioTrackConfig config) {
        return factory == null ? null : new MicrophoneAudioTrackImpl(newTrack(true));
    }

    public static CustomAudioTrackImpl createNativeCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return factory == null ? null : new CustomAudioTrackImpl(newTrack(false));
    }

    public static CameraVideoTrackImpl createNativeCameraTrack(QNCameraVideoTrackConfig config) {
        return factory == null ? null : new CameraVideoTrackImpl(newTrack(false));
    }

    public static ScreenVideoTrackImpl createNativeScreenTrack(QNScreenVideoTrackConfig config) {
        return factory == null ? null : new ScreenVideoTrackImpl(newTrack(false));
    }

    public static CustomVideoTrackImpl createNativeCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return factory == null ? null : new CustomVideoTrackImpl(newTrack(false));
    }

    public static void destroyNativeTrack(long track) {
        synchronized (earMonitorLock) {
            Track state = tracks.remove(track);
            if (state != null && state.earMonitor) {
                stopEarMonitor();
            }
        }
    }

    /**
     * The config is ignored and nothing connects; the listener is kept only so that
     * leaveNativeClient can call it, on the caller's thread.
     */
    public static long createNativeClient(QNRTCClientConfig config, QNClientEventListener listener) {
        long handle = newHandle();
        clients.put(handle, listener);
        return handle;
    }

    public static void leaveNativeClient(long client) {
        QNClientEventListener listener = clients.get(client);
        if (listener != null) {
            listener.onConnectionStateChanged(QNConnectionState.DISCONNECTED,
                    new QNConnectionDisconnectedInfo(QNConnectionDisconnectedInfo.Reason.LEAVE));
        }
    }

    public static void destroyNativeClient(long client) {
        clients.remove(client);
    }

    private static long newMixer() {
        long handle = newHandle();
        mixers.add(handle);
        return handle;
    }

    /**
     * The path and the mixer object are ignored: no file is opened and no audio is mixed, only a
     * handle is registered.
     */
    public static long createNativeMusicMixer(String path, RTCAudioMusicMixer mixer) {
        return newMixer();
    }

    public static long createNativeEffectMixer(RTCAudioEffectMixer mixer) {
        return newMixer();
    }

    public static long createNativeSourceMixer(RTCAudioSourceMixer mixer) {
        return newMixer();
    }

    public static void destroyNativeMixer(long mixer) {
        mixers.remove(mixer);
        for (Track track : tracks.values()) {
            track.mixers.remove(mixer);
        }
    }

    // Local audio tracks (LocalAudioTrackImpl's native methods).

    /** A filter is refused on an unknown track, or when the same filter is already on it. */
    public static boolean addAudioFilter(long track, RTCAudioFilter filter) {
        Track state = tracks.get(track);
        if (state == null || state.filters.stream().anyMatch(f -> f.audioFilter == filter.audioFilter)) {
            return false;
        }
        filter.setNativeHandle(newHandle());
        state.filters.add(filter);
        return true;
    }

    public static boolean removeAudioFilter(long track, long filter) {
        Track state = tracks.get(track);
        return state != null && state.filters.removeIf(f -> f.nativeHandle == filter);
    }

    /** A mixer is added to a known track once, and only while the mixer exists. */
    public static boolean addAudioMixer(long track, long mixer) {
        Track state = tracks.get(track);
        return state != null && mixers.contains(mixer) && state.mixers.add(mixer);
    }

    public static boolean removeAudioMixer(long track, long mixer) {
        Track state = tracks.get(track);
        return state != null && state.mixers.remove(mixer);
    }

    /** The level, 0..1, of the last microphone data a recording track got. */
    public static float getVolume(long track) {
        Track state = tracks.get(track);
        return state != null && state.microphone && state.recording ? microphoneLevel : 0;
    }

    // Microphone tracks (MicrophoneAudioTrackImpl's native methods).

    public static void setEarMonitorEnabled(long track, boolean enabled) {
        synchronized (earMonitorLock) {
            Track state = tracks.get(track);
            if (state != null) {
                state.earMonitor = enabled;
                if (!enabled) {
                    stopEarMonitor();
                }
            }
        }
    }

    public static boolean isEarMonitorEnabled(long track) {
        Track state = tracks.get(track);
        return state != null && state.earMonitor;
    }

    public static void setPlayingVolume(long track, float volume) {
        Track state = tracks.get(track);
        if (state != null) {
            state.playingVolume = volume;
        }
    }

    public static float getPlayingVolume(long track) {
        Track state = tracks.get(track);
        return state == null ? 0 : state.playingVolume;
    }

    public static void updateRecordingState(long track, boolean recording) {
        Track state = tracks.get(track);
        if (state != null) {
            state.recording = recording;
        }
    }

    public static boolean isRecording(long track) {
        Track state = tracks.get(track);
        return state != null && state.recording;
    }

    /**
     * Microphone data after the engine's gain: its level is kept, and while a microphone track's
     * ear monitor is on it is played back at that track's playing volume.
     */
    public static void onMicrophoneData(byte[] data, int size) {
        ByteBuffer pcm = ByteBuffer.wrap(data, 0, size).order(ByteOrder.nativeOrder());
        int peak = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            peak = Math.max(peak, Math.abs(pcm.getShort(i)));
        }
        microphoneLevel = Math.min(1f, peak / 32767f);
        synchronized (earMonitorLock) {
            for (Track track : tracks.values()) {
                if (track.microphone && track.earMonitor) {
                    earMonitor(pcm, size, track.playingVolume);
                    return;
                }
            }
        }
    }

    private static void earMonitor(ByteBuffer pcm, int size, float volume) {
        AudioEngine engine = RTCCore.getAudioEngine();
        if (engine == null || engine.audioDeviceModule == null) {
            return;
        }
        ByteBuffer out = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        for (int i = 0; i + 1 < size; i += 2) {
            int value = Math.round(pcm.getShort(i) * volume);
            out.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
        }
        engine.audioDeviceModule.playout(out, size, engine.audioFormat.getSampleRate(), engine.audioFormat.getChannels());
    }

    private static void stopEarMonitor() {
        AudioEngine engine = RTCCore.getAudioEngine();
        if (engine != null && engine.audioDeviceModule != null) {
            engine.audioDeviceModule.stopPlayout();
        }
    }

    // Playout players (WebRtcOpenSLESPlayer's native methods).

    public static long createNativePlayer() {
        long handle = newHandle();
        players.put(handle, new Player());
        return handle;
    }

    public static void destroyNativePlayer(long player) {
        players.remove(player);
    }

    public static void setPlayerSpeakerMute(long player, boolean mute) {
        Player state = players.get(player);
        if (state != null) {
            state.speakerMute = mute;
        }
    }

    public static boolean isPlayerSpeakerMute(long player) {
        Player state = players.get(player);
        return state != null && state.speakerMute;
    }

    public static void setPlayerCommunicationMode(long player, boolean communicationMode) {
        Player state = players.get(player);
        if (state != null) {
            state.communicationMode = communicationMode;
        }
    }

    /** Reports every log file, oldest first, through the SDK's own upload. */
    public static void uploadNativeLog(String userId, QNUploadLogResultCallback callback) {
        List<String> files = QNFileLogHelper.getInstance().getLogFiles();
        Log.i(TAG, "upload " + (files == null ? 0 : files.size()) + " log files of " + userId);
        for (String file : files == null ? new ArrayList<String>() : files) {
            QNFileLogHelper.getInstance().reportLogFile(file, callback);
        }
    }
}
