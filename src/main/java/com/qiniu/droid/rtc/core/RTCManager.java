package com.qiniu.droid.rtc.core;

import android.content.Context;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceChangeListener;
import com.qiniu.droid.rtc.renderer.audio.AudioEngine;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.britevel.EglBase;
import org.britevel.NetworkMonitor;
import org.britevel.NetworkMonitorAutoDetect;

/**
 * What one init of RTCCore owns: the audio engine, the local tracks, the mixers and the EGL base.
 * Each manager has its own id, so events queued for a destroyed one can be told apart.
 */
public class RTCManager {
    /**
     * Shared by all managers and only advanced under the class lock, so ids are unique and rising.
     * The first manager gets 1, so an id of 0 never matches any manager.
     */
    private static long lastManagerId;

    private final long managerId;
    /**
     * Read without a lock by isAlive and the network observer, hence volatile.
     */
    private volatile boolean alive = true;

    public final Context context;
    public final QNRTCSetting setting;
    public QNRTCEventListener eventListener;
    public AudioEngine audioEngine;
    public final List<QNLocalTrack> localTracks = new ArrayList<>();
    /**
     * Set first in destroy(), before any track is destroyed, so the tracks torn down in the loop
     * can see the manager is going away.
     */
    public volatile boolean destroying;
    public RTCAudioMusicMixer musicMixer;
    public RTCAudioEffectMixer effectMixer;
    public RTCAudioSourceMixer sourceMixer;
    public AudioMixer mixer;
    public QNAudioFrameListener audioFrameListener;
    public final EglBase eglBase = EglBase.create();

    public RTCManager(Context context, QNRTCSetting setting) {
        this.context = context;
        this.setting = setting;
        synchronized (RTCManager.class) {
            managerId = ++lastManagerId;
        }
    }

    public long getManagerId() {
        return managerId;
    }

    /**
     * True only for this manager's own id and only until destroy() ends. An id kept from an
     * earlier manager always gives false.
     */
    public boolean isAlive(long id) {
        return alive && id == managerId;
    }

    /**
     * Destroys the tracks (which leave the list alone meanwhile), the mixers, the audio engine and
     * the EGL base.
     */
    public void destroy() {
        Logger.info("RTCManager " + managerId + " destroy");
        destroying = true;
        // For-each over an ArrayList throws ConcurrentModificationException if a track removes
        // itself here. That is why tracks must not touch localTracks during destroy.
        for (QNLocalTrack track : localTracks) {
            track.destroy();
        }
        localTracks.clear();
        releaseMusicMixer();
        releaseEffectMixer();
        releaseSourceMixer();
        // A destroyed microphone track has stopped the engine already (its callbacks are gone).
        if (audioEngine != null && audioEngine.microphoneCallback != null) {
            audioEngine.stop();
        }
        eglBase.release();
        // Cleared last, so isAlive stays true for the whole teardown.
        alive = false;
    }

    /**
     * The handle is zeroed after the native mixer is destroyed, and the field is nulled, so a
     * second call does nothing. The same holds for the two methods below.
     */
    public void releaseMusicMixer() {
        if (musicMixer != null) {
            QNRTCNative.destroyNativeMixer(musicMixer.nativeHandle);
            musicMixer.nativeHandle = 0;
            musicMixer = null;
        }
    }

    public void releaseEffectMixer() {
        if (effectMixer != null) {
            QNRTCNative.destroyNativeMixer(effectMixer.nativeHandle);
            effectMixer.nativeHandle = 0;
            effectMixer = null;
        }
    }

    public void releaseSourceMixer() {
        if (sourceMixer != null) {
            QNRTCNative.destroyNativeMixer(sourceMixer.nativeHandle);
            sourceMixer.nativeHandle = 0;
            sourceMixer = null;
        }
    }

    /**
     * The audio engine's route listener: hands each route change to the app's listener.
     */
    public class AudioEngineListener implements AudioDeviceChangeListener {
        @Override
        public void onAudioDeviceChanged(QNAudioDevice device) {
            Logger.info("audio route changed to " + device);
            if (eventListener != null) {
                eventListener.onAudioRouteChanged(device);
            }
        }
    }

    /**
     * Posts a network-type event for each connection type the host reports, while this manager
     * lives.
     */
    public class NetworkObserver implements NetworkMonitor.NetworkObserver {
        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            // Checked for each event, so changes reported after destroy() post nothing.
            if (alive) {
                QNRTCNative.postPlatformEvent(PlatformEvent.PlatformEventType.NetworkType,
                        new PlatformEvent.EventNetworkType(connectionType));
            }
        }
    }
}
