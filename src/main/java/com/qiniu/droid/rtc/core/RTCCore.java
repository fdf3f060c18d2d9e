/*
 * Keeps the SDK's process-wide state in static fields and exposes static entry points over it.
 * init sets up file logging, the manager, the native layer, a dedicated audio handler thread and
 * crash reporting once, guarded by the initialized flag; initAudio then builds the audio engine
 * and starts network monitoring, and deinit releases all of it. In between, one client and any
 * number of local tracks and audio mixers are created through native calls and recorded on the
 * manager, so the factory methods return null when the manager is absent. Client events go through
 * ClientEventDispatcher, which reposts each one to the main thread and drops it once the manager
 * that created the client is gone.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.qiniu.droid.qcrash.Config;
import com.qiniu.droid.qcrash.QCrash;
import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNAudioVolumeInfo;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioEngine;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.media.VideoTrackSource;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;
import com.qiniu.droid.rtc.utils.SdkNativeLoader;

import java.util.ArrayList;
import java.util.List;

import org.britevel.EglBase;
import org.britevel.Logging;
import org.britevel.NetworkMonitor;
import org.britevel.PeerConnectionFactory;

/**
 * Holds only static members; every method works on the shared fields below, so all state is per
 * process rather than per object.
 */
public final class RTCCore {
    /**
     * Set true only after every init step has finished and set false at the end of deinit; both
     * methods are synchronized on the class, so concurrent calls run one after another.
     */
    private static boolean initialized = false;
    /**
     * At most one client exists at a time: createClient returns null while this is set, and only
     * deinit clears it.
     */
    private static QNRTCClient client;
    /**
     * Null before init and after deinit; the track, mixer and audio-route methods check it first
     * and log instead of acting.
     */
    private static RTCManager manager;
    /**
     * Bound to the looper of the "user-audio-handler" thread that init starts; deinit quits that
     * looper and nulls this field.
     */
    private static Handler userAudioHandler;
    /**
     * Views registered through addRenderView, kept until deinit releases and clears them.
     */
    private static List<QNRenderView> renderViews = new ArrayList<>();

    /**
     * A second call without an intervening deinit logs and returns, so the first call's setting
     * and event listener stay in effect.
     */
    public static synchronized void init(Context context, QNRTCSetting setting, QNRTCEventListener eventListener) {
        if (initialized) {
            Logger.error("Already init QNRTC!");
            return;
        }

        // step 0: the SDK's log files, before anything else logs
        QNFileLogHelper.getInstance().init(context);
        Logger.setFileLogHelper(QNFileLogHelper.getInstance());

        // Falls back to a default setting so every later step can read it without null checks.
        if (setting == null) {
            setting = new QNRTCSetting();
        }

        // step 1: create the manager
        manager = new RTCManager(context, setting);
        manager.eventListener = eventListener;

        // step 2: load the log config
        QNLogConfig logConfig = new QNLogConfig(context);

        // step 3.1: enable WebRTC debug log output
        try {
            // Maps the SDK log level onto the media library's severity by ordinal position, so
            // both enums must list their levels in the same order; an IllegalStateException here
            // is printed and init carries on.
            PeerConnectionFactory.enableLogToDebugOutput(
                    Logging.Severity.values()[logConfig.getLogLevel().ordinal()]);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // step 3.2: init native
        String cachePath = context.getFilesDir().getPath();
        // The testing flag comes from private shared preferences and is false when the key has
        // never been written.
        SharedPreferences preferences = context.getSharedPreferences("com.qiniu.rtn.testing", Context.MODE_PRIVATE);
        boolean enableTesting = preferences.getBoolean("QNRTCTestingEnvEnabled", false);

        // Native init receives the setting, the app's files directory as its cache path, the
        // testing flag and a factory builder that already carries the context and setting.
        QNRTCNative.nativeInit(setting,
                cachePath,
                enableTesting,
                new PeerConnectionFactoryUtils.Builder()
                        .setContext(context)
                        .setSetting(setting)
        );

        // Reports base and platform information to the native layer once per init, after
        // nativeInit has run.
        QNRTCNative.postPlatformEvent(PlatformEvent.PlatformEventType.BaseInfo, new PlatformEvent.EventBaseInfo());
        QNRTCNative.postPlatformEvent(PlatformEvent.PlatformEventType.PlatInfo, new PlatformEvent.EventPlatformInfoForConfig());

        // step 3.3: init native log
        QNRTCNative.setNativeLogConfig(logConfig);

        // step 4: custom shared library dir for the native lib loader
        if (setting.getCustomSharedLibraryDir() != null) {
            // Only overrides the loader's library directory when the setting supplies one;
            // otherwise the loader's existing value stays.
            SdkNativeLoader.LibraryConfig.settings.customSharedLibraryDir = setting.getCustomSharedLibraryDir();
        }

        Logger.info("QNRTCCore init, version: WebRTC-17ace87381c5;QNDroidRTC-237390a;" + QNRTCNative.getNativeVersion());

        // step 5: start audio handler
        HandlerThread handlerThread = new HandlerThread("user-audio-handler");
        handlerThread.start();
        // getLooper waits until the thread started just above has prepared its looper, so the
        // handler is bound to that thread.
        userAudioHandler = new Handler(handlerThread.getLooper());


        // step 6: init qcrash for native
        QCrash.init(manager.context);

        // Native library names are attached to the SDK config only; the second config for the
        // media library package has none.
        List<String> soNames = new ArrayList<>();
        soNames.add("libqndroid_amix.so");
        soNames.add("libqndroid_beauty.so");
        soNames.add("libqndroid_rtc.so");
        Config config = new Config().setPackageName("com.qiniu.droid").setVersion("5.2.7")
                .setReportUrl("https://crash-log.example/logstores/crash/track")
                .addSoNames(soNames);


        Config webrtcConfig = new Config().setPackageName("org.britevel").setVersion("5.2.7")
                .setReportUrl("https://crash-log.example/logstores/crash/track");

        QCrash.addConfig(config);
        QCrash.addConfig(webrtcConfig);
        // Flipped last, so if an earlier step throws, the flag stays false and init can be called
        // again.
        initialized = true;
    }

    /**
     * Dereferences manager without a check, so it must run after init; the engine's device
     * listener and the network observer are inner objects of the current manager, and monitoring
     * starts with the manager's context.
     */
    public static void initAudio(RTCSdkConfig config) {
        manager.audioEngine = AudioEngine.create(manager.context, manager.setting, config);
        manager.audioEngine.deviceListener = manager.new AudioEngineListener();
        manager.audioEngine.start();
        NetworkMonitor.getInstance().addObserver(manager.new NetworkObserver());
        NetworkMonitor.getInstance().startMonitoring(manager.context);
    }

    /**
     * Has no body; a call does nothing beyond triggering this class's static initialisation if
     * that hasn't happened yet.
     */
    public static void noop() {
    }

    /**
     * Tears down in a fixed order: the client leaves and is destroyed, render views are released,
     * then the manager, the native layer, the audio thread and finally the log helper.
     */
    public static synchronized void deinit() {
        Logger.info("QNRTCCore deinit");
        if (!initialized) {
            Logger.error("deinit without init QNRTC!");
            return;
        }

        // The client goes first because it was created on top of the manager and native layer that
        // are destroyed below.
        if (client != null) {
            client.leave();
            QNInnerClassUtil.innerDestroyClient(client);
            client = null;
        }

        // Only surface and texture views get a release call; any other QNRenderView is just
        // dropped when the list is cleared.
        for (QNRenderView view : renderViews) {
            if (view instanceof QNSurfaceView) {
                ((QNSurfaceView) view).release();
            } else if (view instanceof QNTextureView) {
                ((QNTextureView) view).release();
            }
        }
        renderViews.clear();

        // Once manager is null, queued client events are dropped by ClientEventDispatcher and the
        // factory methods return null.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        QNRTCNative.nativeDestroy();

        if (userAudioHandler != null) {
            // Looper.quit discards messages still pending on the audio thread and lets the thread
            // exit.
            userAudioHandler.getLooper().quit();
            userAudioHandler = null;
        }

        // lets the next init give the log files its context
        QNFileLogHelper.getInstance().release();
        initialized = false;
    }

    /**
     * Returns null when a client already exists or init has not run; the caller must go through
     * deinit before creating another client.
     */
    public static synchronized QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener eventListener) {
        if (client != null || manager == null) {
            Logger.error("Create client with manager " + manager + ", client " + client);
            return null;
        }

        // Events are reposted to the main looper, and the manager id captured here lets the
        // dispatcher ignore them once that manager is no longer alive.
        ClientEventDispatcher listener = new ClientEventDispatcher(
                eventListener,
                new Handler(Looper.getMainLooper()),
                manager.getManagerId()
        );

        // The dispatcher is the native client's callback target; the returned native handle is
        // wrapped into the public client object.
        long nativeHandle = QNRTCNative.createNativeClient(config, listener);

        client = QNInnerClassUtil.innerCreateRTCClient(nativeHandle);
        return client;
    }

    /**
     * Besides creating the native track, reconfigures the shared audio engine for microphone
     * capture, and makes this track the engine's state listener.
     */
    public static synchronized QNMicrophoneAudioTrack createMicrophoneTrack(QNMicrophoneAudioTrackConfig config) {
        if (manager == null) {
            Logger.error("Create track with null manager.");
            return null;
        }

        MicrophoneAudioTrackImpl track = QNRTCNative.createNativeMicrophoneTrack(config);
        if (track != null) {
            AudioEngine engine = manager.audioEngine;
            track.audioEngine = engine;
            // prepare the audio engine for microphone capture with the track's audio quality
            if (track.audioEngine != null) {
                AudioEngine trackEngine = track.audioEngine;
                // A microphone track destroyed before has stopped the engine: start it again.
                if (trackEngine.state == AudioEngine.AudioEngineState.UNINITIALIZED) {
                    trackEngine.state = AudioEngine.AudioEngineState.INITIALIZED;
                    trackEngine.start();
                }
                trackEngine.state = AudioEngine.AudioEngineState.RUNNING;
                // Turns external recording off so the device module captures from the microphone
                // itself.
                trackEngine.externalAudioRecord = false;
                if (trackEngine.audioDeviceModule != null) {
                    trackEngine.audioDeviceModule.enableExternalAudioRecord(trackEngine.externalAudioRecord);
                }
                // Starts from the track's audio quality; the channel count may be overridden by
                // the engine's configured record channel below.
                int sampleRate = config.getAudioQuality().getSampleRate();
                int channelCount = config.getAudioQuality().getChannelCount();
                // The track's format is applied unless the device model is in the 16 kHz list or
                // the engine is configured for 16 kHz recording, in which case an error is logged
                // and the current format stays.
                if (!AudioEngine.models16kHz.contains(Build.MODEL)
                        && trackEngine.config.getAudioRecordSampleRate() != RTCSdkConfig.AudioRecordSampleRate.SampleRate16k
                        || trackEngine.externalAudioRecord) {
                    // A configured channel overrides the track's value: Stereo gives 2, any other
                    // valid setting gives 1, and Invalid keeps the track's count, e.g. a stereo
                    // track with Mono configured records one channel.
                    if (trackEngine.config.getAudioRecordChannel() != RTCSdkConfig.AudioRecordChannel.Invalid) {
                        channelCount = trackEngine.config.getAudioRecordChannel() == RTCSdkConfig.AudioRecordChannel.Stereo ? 2 : 1;
                        Logger.info("overwrite channel to " + channelCount);
                    }
                    if (trackEngine.audioDeviceModule != null) {
                        trackEngine.audioDeviceModule.setInputAudioParams(sampleRate, channelCount);
                    }
                    // Called after the new input parameters are set, so the engine picks up the
                    // format just applied.
                    trackEngine.resetAudioFormat();
                } else {
                    Logger.error("Should use low audio sample rate (16kHz) on " + Build.MODEL);
                }
                boolean communicationModeOn = config.isCommunicationModeOn();
                Logger.debug("setUseCommunicationMode : " + communicationModeOn);
                trackEngine.state = AudioEngine.AudioEngineState.RUNNING;
                // Communication mode switches the scene to VOICE_CHAT; with it off the current
                // scene is left unchanged.
                if (communicationModeOn) {
                    trackEngine.setAudioScene(QNAudioScene.VOICE_CHAT);
                }
                // Refreshes the audio route when no Bluetooth headset is reported or the headset
                // proxy is already available.
                if (!trackEngine.bluetoothManager.hasBluetoothHeadset() || trackEngine.bluetoothManager.bluetoothHeadset != null) {
                    trackEngine.updateAudioDeviceState();
                }
            }
            // Only the most recently created microphone track receives engine state changes; an
            // earlier one is replaced here.
            engine.stateListener = track;
            // Recorded on the manager so removeLocalTrack and the manager's teardown can find it.
            manager.localTracks.add(track);
        } else {
            Logger.error("create MicrophoneAudioTrack fail!");
        }
        return track;
    }

    public static synchronized QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        if (manager == null) {
            Logger.error("Create track with null manager.");
            return null;
        }

        // Unlike the microphone track, no engine setup is done; the track just shares the
        // manager's engine.
        CustomAudioTrackImpl track = QNRTCNative.createNativeCustomAudioTrack(config);
        if (track != null) {
            track.audioEngine = manager.audioEngine;
            manager.localTracks.add(track);
        } else {
            Logger.error("create CustomAudioTrack fail!");
        }
        return track;
    }

    public static synchronized QNCameraVideoTrack createCameraTrack(QNCameraVideoTrackConfig config) {
        if (manager == null) {
            Logger.error("Create track with null manager.");
            return null;
        }

        CameraVideoTrackImpl track = QNRTCNative.createNativeCameraTrack(config);
        if (track != null) {
            // Each camera track gets its own capturer on the manager's context, with no capture
            // listener.
            track.capturer = new VideoCapturer(manager.context);
            track.capturer.setCaptureListener(null);
            track.videoTrackConfig = config;
            // The source shares the capturer and facing from the config, and capture starts as
            // soon as the track is created.
            VideoTrackSource source = track.videoTrackSource;
            source.cameraFacing = config.getCameraFacing();
            source.capturer = track.capturer;
            track.startCapture();

            manager.localTracks.add(track);
        } else {
            Logger.error("create CameraVideoTrack fail!");
        }
        return track;
    }

    public static synchronized QNScreenVideoTrack createScreenTrack(QNScreenVideoTrackConfig config) {
        if (manager == null) {
            Logger.error("Create track with null manager.");
            return null;
        }

        ScreenVideoTrackImpl track = QNRTCNative.createNativeScreenTrack(config);
        if (track != null) {
            QNVideoEncoderConfig encoderConfig = config.getVideoEncoderConfig();
            // Without an encoder config the source keeps its own output format; with one, frames
            // are adapted to its width, height and frame rate.
            if (encoderConfig != null) {
                track.videoTrackSource.adaptOutputFormat(
                        encoderConfig.getWidth(), encoderConfig.getHeight(), encoderConfig.getFrameRate());
            }
            manager.localTracks.add(track);
        } else {
            Logger.error("create ScreenVideoTrack fail!");
        }
        return track;
    }

    public static synchronized QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        if (manager == null) {
            Logger.error("Create track with null manager.");
            return null;
        }

        CustomVideoTrackImpl track = QNRTCNative.createNativeCustomVideoTrack(config);
        if (track != null) {
            QNVideoEncoderConfig encoderConfig = config.getVideoEncoderConfig();
            // Same adaptation as for screen tracks: applied only when the config carries an
            // encoder config.
            if (encoderConfig != null) {
                track.videoTrackSource.adaptOutputFormat(
                        encoderConfig.getWidth(), encoderConfig.getHeight(), encoderConfig.getFrameRate());
            }
            manager.localTracks.add(track);
        } else {
            Logger.error("create CustomVideoTrack fail!");
        }
        return track;
    }

    /**
     * Does nothing without a manager and leaves the list untouched while the manager is
     * destroying, so tracks destroyed during teardown don't modify it.
     */
    public static synchronized void removeLocalTrack(QNLocalTrack track) {
        if (manager != null) {
            if (manager.localTracks != null && !manager.destroying) {
                manager.localTracks.remove(track);
            }
        }
    }

    /**
     * Not synchronized; at most one music mixer is kept, so a previous one is released before the
     * new one replaces it.
     */
    public static QNAudioMusicMixer createMusicMixer(String path, QNAudioMusicMixerListener listener) {
        if (manager == null) {
            Logger.error("Create QNAudioMusicMixer with null manager.");
            return null;
        }

        manager.releaseMusicMixer();
        manager.musicMixer = new RTCAudioMusicMixer(listener);
        RTCAudioMusicMixer musicMixer = manager.musicMixer;

        // The mixer object is handed to native as its callback target, and the returned handle is
        // stored on it afterwards.
        long nativeHandle = QNRTCNative.createNativeMusicMixer(path, manager.musicMixer);

        musicMixer.nativeHandle = nativeHandle;
        Logger.info("native handle " + musicMixer.nativeHandle);
        return manager.musicMixer;
    }

    /**
     * Same pattern as the music mixer: release the old effect mixer, create the new one, then
     * attach the native handle.
     */
    public static QNAudioEffectMixer createEffectMixer(QNAudioEffectMixerListener listener) {
        if (manager == null) {
            Logger.error("Create QNAudioEffectMixer with null manager.");
            return null;
        }

        manager.releaseEffectMixer();
        manager.effectMixer = new RTCAudioEffectMixer(listener);
        RTCAudioEffectMixer effectMixer = manager.effectMixer;

        long nativeHandle = QNRTCNative.createNativeEffectMixer(manager.effectMixer);

        effectMixer.nativeHandle = nativeHandle;
        Logger.info("native handle " + effectMixer.nativeHandle);
        return manager.effectMixer;
    }

    /**
     * Same pattern again for the source mixer: one instance at a time, old one released first.
     */
    public static QNAudioSourceMixer createSourceMixer(QNAudioSourceMixerListener listener) {
        if (manager == null) {
            Logger.error("Create QNAudioSourceMixer with null manager.");
            return null;
        }

        manager.releaseSourceMixer();
        manager.sourceMixer = new RTCAudioSourceMixer(listener);
        RTCAudioSourceMixer sourceMixer = manager.sourceMixer;

        long nativeHandle = QNRTCNative.createNativeSourceMixer(manager.sourceMixer);

        sourceMixer.nativeHandle = nativeHandle;
        Logger.info("native handle " + sourceMixer.nativeHandle);
        return manager.sourceMixer;
    }

    /**
     * Silently does nothing without a manager, unlike the other setters, which log.
     */
    public static void setAudioScene(QNAudioScene scene) {
        if (manager != null) {
            manager.audioEngine.setAudioScene(scene);
        }
    }

    public static synchronized void setSpeakerphoneOn(boolean on) {
        if (manager == null) {
            Logger.error("Set audio route with null manager.");
            return;
        }

        AudioEngine engine = manager.audioEngine;
        Logger.info("setSpeakerphoneOn " + on);
        // forcedRoute is 1 for speaker and 0 otherwise, recorded before either branch below runs.
        engine.forcedRoute = on ? 1 : 0;

        // When turning the speaker on while Bluetooth SCO is active, Bluetooth is enabled through
        // the bluetooth manager and the general route update is skipped.
        if (on && engine.audioManager.isBluetoothScoOn()) {
            engine.bluetoothManager.enableBluetooth();
            return;
        }
        engine.updateAudioDeviceState();
    }

    public static synchronized void setMuted(boolean mute) {
        if (manager == null) {
            Logger.error("Set mute with null manager.");
            return;
        }

        // Mutes or unmutes speaker output through the engine's device module.
        manager.audioEngine.audioDeviceModule.setSpeakerMute(mute);
    }

    /**
     * A null log level maps to LS_NONE, which turns debug output off; otherwise the same ordinal
     * mapping as in init is used, and the native log config is updated too.
     */
    public static void setLogConfig(QNLogConfig logConfig) {
        PeerConnectionFactory.enableLogToDebugOutput(logConfig.getLogLevel() != null ? Logging.Severity.values()[logConfig.getLogLevel().ordinal()] : Logging.Severity.LS_NONE);
        QNRTCNative.setNativeLogConfig(logConfig);
    }

    /**
     * Delegates to native; the outcome arrives through the callback.
     */
    public static void uploadLog(String userId, QNUploadLogResultCallback callback) {
        QNRTCNative.uploadNativeLog(userId, callback);
    }

    /**
     * Keeps one app frame listener at a time; passing null removes the current one from the
     * engine's dispatcher and clears the field.
     */
    public static void setAudioFrameListener(QNAudioFrameListener listener) {
        if (manager == null) {
            Logger.error("Set mixed listener with null manager.");
            return;
        }

        if (listener == null) {
            AudioEngine engine = manager.audioEngine;
            QNAudioFrameListener old = manager.audioFrameListener;
            if (engine.playDataCallback != null) {
                AudioEngine.AudioFrameDispatcher dispatcher = engine.playDataCallback;
                // The dispatcher's list is changed under the engine's frame listener lock so it is
                // not modified while frames are being delivered from it.
                synchronized (AudioEngine.getFrameListenerLock(engine)) {
                    dispatcher.frameListeners.remove(old);
                }
            }
            manager.audioFrameListener = null;
            return;
        }

        // A new listener replaces the old one, which stops receiving frames.
        QNAudioFrameListener old = manager.audioFrameListener;
        manager.audioFrameListener = listener;
        AudioEngine engine = manager.audioEngine;
        // Without a dispatcher only the field is updated and the listener is not added to any list
        // here.
        if (engine.playDataCallback != null) {
            AudioEngine.AudioFrameDispatcher dispatcher = engine.playDataCallback;
            synchronized (AudioEngine.getFrameListenerLock(engine)) {
                // Remove and add happen under the same lock, so no frame can reach both the old
                // and the new listener during the swap.
                dispatcher.frameListeners.remove(old);
                dispatcher.frameListeners.add(listener);
            }
        }
    }

    public static AudioMixer getMixer() {
        if (manager == null) {
            Logger.error("Get mixed instance with null manager.");
            return null;
        }

        // the mixer is created lazily on first request
        if (manager.mixer == null) {
            // Built from the engine's mixer handle and engine; later calls return this same
            // instance until the manager is replaced.
            manager.mixer = new AudioMixer(manager.audioEngine.mixerHandle, manager.audioEngine);
        }
        return manager.mixer;
    }

    public static Handler getUserAudioHandler() {
        return userAudioHandler;
    }

    public static EglBase.Context getEglBaseContext() {
        // Like the two getters below, dereferences manager without a check, so it is only valid
        // between init and deinit.
        return manager.eglBase.getEglBaseContext();
    }

    public static AudioEngine getAudioEngine() {
        return manager.audioEngine;
    }

    public static Context getContext() {
        return manager.context;
    }

    public static void addRenderView(QNRenderView renderView) {
        // Views kept here are released by deinit.
        renderViews.add(renderView);
    }

    public static void setFileLogEnabled(boolean enabled) {
        // Passes a null path, leaving the choice of log location to the helper.
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, null);
    }

    public static void enableFileLogAt(boolean enabled, String path) {
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, path);
    }

    public static void setLogFileMaxCount(int maxCount) {
        // Zero or negative counts are rejected with a warning and the previous count is kept; e.g.
        // 0 is ignored, 3 is passed on.
        if (maxCount <= 0) {
            Logger.warn("Log file count can not less than or equal to 0");
            return;
        }

        QNFileLogHelper.getInstance().setLogFileMaxCount(maxCount);
    }

    /**
     * Wraps the app's client listener: each native callback is reposted to the handler, and
     * delivered only if the manager is still alive when it runs.
     */
    static final class ClientEventDispatcher implements QNClientEventListener {
        private final QNClientEventListener listener;
        private final Handler handler;
        private final long managerId;

        ClientEventDispatcher(QNClientEventListener listener, Handler handler, long managerId) {
            this.listener = listener;
            this.handler = handler;
            this.managerId = managerId;
        }

        /**
         * Checked when the posted task runs on the handler thread, not when it is posted, so
         * events queued before deinit are dropped once the manager is gone or no longer alive for
         * this id.
         */
        private boolean isManagerAlive() {
            return listener != null && manager != null && manager.isAlive(managerId);
        }

        @Override
        public final void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info) {
            // Every callback below follows this pattern: capture the arguments, post them, and
            // forward them only if isManagerAlive still holds.
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onConnectionStateChanged(state, info);
                }
            });
        }

        @Override
        public final void onUserJoined(String userId, String userData) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onUserJoined(userId, userData);
                }
            });
        }

        @Override
        public final void onUserReconnecting(String userId) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onUserReconnecting(userId);
                }
            });
        }

        @Override
        public final void onUserReconnected(String userId) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onUserReconnected(userId);
                }
            });
        }

        @Override
        public final void onUserLeft(String userId) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onUserLeft(userId);
                }
            });
        }

        @Override
        public final void onUserPublished(String userId, List<QNRemoteTrack> remoteTracks) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onUserPublished(userId, remoteTracks);
                }
            });
        }

        @Override
        public final void onUserUnpublished(String userId, List<QNRemoteTrack> remoteTracks) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onUserUnpublished(userId, remoteTracks);
                }
            });
        }

        @Override
        public final void onSubscribed(String userId, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onSubscribed(userId, remoteAudioTracks, remoteVideoTracks);
                }
            });
        }

        @Override
        public final void onMessageReceived(QNCustomMessage message) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onMessageReceived(message);
                }
            });
        }

        @Override
        public final void onMediaRelayStateChanged(String roomName, QNMediaRelayState state) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onMediaRelayStateChanged(roomName, state);
                }
            });
        }

        @Override
        public final void onUserVolumeIndication(List<QNAudioVolumeInfo> volumeInfoList) {
            handler.post(() -> {
                if (isManagerAlive()) {
                    listener.onUserVolumeIndication(volumeInfoList);
                }
            });
        }
    }
}
