/*
 * Drives the phone's audio side of a real-time session. start() builds a JavaAudioDeviceModule,
 * choosing its sample rate, capture source and hardware effects from the scene, device model and
 * config; it installs callbacks that scale and fan out microphone frames and dispatch playback
 * frames, and hooks up wired-headset and Bluetooth headset receivers. Broadcasts and module events
 * feed into updateAudioDeviceState and updateAudioMode, which rebuild the device set, pick one
 * output by priority, switch between normal and in-communication mode and report changes to
 * QNRTCNative. stop() restores the mode, speakerphone and mute values saved by start() and must
 * follow it. The state field gates these calls, while frameLock and dataLock guard the listener
 * lists that audio threads read.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;
import com.qiniu.droid.rtc.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.britevel.audio.JavaAudioDeviceModule;

/**
 * AudioEngine manages the interaction between QNRTC and the Android audio layer:
 * the WebRTC audio device module, the audio mode and the routing of the audio signals
 * between speakerphone, earpiece, wired headset and bluetooth.
 */

public final class AudioEngine {

    private final Context context;
    public AudioManager audioManager;
    /**
     * Holds Bluetooth headset state that this class reads and writes directly during start(),
     * stop() and device updates; its events arrive through BluetoothStateListener.
     */
    public final BluetoothManager bluetoothManager;
    /**
     * Told of each change of the active output device; may stay null.
     */
    public AudioDeviceChangeListener deviceListener = null;
    // Saves the state of the speakerphone and microphone mute
    // so that we can restore it when call ends.
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Fallback output used when no forced route, Bluetooth or wired headset decides the device;
     * the constructor sets it to earpiece or speakerphone.
     */
    private QNAudioDevice selectedDevice = QNAudioDevice.SPEAKER_PHONE;
    /**
     * Taken in start() and put back by resetState() when the engine stops.
     */
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicrophoneMute = false;
    /**
     * Written by the plug broadcast receiver and read on other threads, hence volatile; refreshed
     * in start() before the module is built.
     */
    private volatile boolean hasWiredHeadset = false; // Wired Headset

    public JavaAudioDeviceModule audioDeviceModule; // Native I/O audio module.
    /**
     * 1 forces speakerphone and keeps it in the device set even with a wired headset. 0 prefers
     * the earpiece when there is no Bluetooth or wired headset. Any other value leaves
     * selectedDevice as the fallback.
     */
    public int forcedRoute = -1;   // force audio route to route.
    /**
     * Silent playback stream, opened only while Bluetooth SCO is on and the module has neither
     * recording nor playback ready; see createDummyAudioTrack.
     */
    private AudioTrack dummyAudioTrack;

    /**
     * Guards the listener lists of the microphone and source callbacks and the frames they
     * deliver.
     */
    public final Object frameLock = new Object();
    /**
     * Guards playback frame delivery in AudioFrameDispatcher; handed out by getFrameListenerLock.
     */
    private final Object dataLock = new Object();

    /**
     * Lifecycle gate: INITIALIZED after construction, STARTED after start(), UNINITIALIZED after
     * stop(). updateAudioDeviceState does nothing while UNINITIALIZED and only touches Bluetooth
     * SCO while RUNNING.
     */
    public volatile AudioEngineState state;
    /**
     * Last device routed to; start() resets it to NONE so the first selection is always reported
     * as a change.
     */
    private QNAudioDevice activeDevice;
    /**
     * Rebuilt by updateAudioDeviceState; setAudioDeviceInternal asserts that the chosen device is
     * in it.
     */
    private Set<QNAudioDevice> availableDevices = new HashSet<>();

    private BroadcastReceiver wiredHeadsetReceiver;
    /**
     * Set by the module's record and track events. Together with the scene, these flags decide the
     * audio mode and whether the dummy track is needed.
     */
    private volatile boolean recordReady;
    private volatile boolean trackReady;

    /**
     * When true, start() turns the module's hardware echo canceller off.
     */
    private boolean disableAec = false;
    /**
     * When true, start() turns the hardware noise suppressor off.
     */
    private boolean disableNs = false;

    public RecordErrorCallback recordErrorCallback;
    public GainAudioSourceCallback microphoneCallback;
    public ListenerHolder audioSourceCallback;
    public AudioFrameDispatcher playDataCallback;
    public QNAudioFormat audioFormat;
    /**
     * When true, start() keeps the default sample rate and tells the module to use external audio
     * recording.
     */
    public boolean externalAudioRecord;
    public AudioRecordStateListener stateListener;
    private QNAudioScene audioScene;
    public RTCSdkConfig config;
    public long mixerHandle; // native handle of the playback mixer, for AudioMixer

    /**
     * Only way to build an engine, since the constructor is private.
     */
    public static AudioEngine create(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        return new AudioEngine(context, setting, config);
    }

    private AudioEngine(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        this.context = context;
        this.config = config;
        this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.audioScene = setting.getAudioScene();
        this.bluetoothManager = new BluetoothManager(context, new BluetoothStateListener());
        // The setting decides the fallback device: speakerphone when asked for, otherwise the
        // earpiece if the device reports telephony support.
        boolean defaultToSpeakerphone = setting.isDefaultAudioRouteToSpeakerphone();
        // Use speaker as default
        selectedDevice = QNAudioDevice.SPEAKER_PHONE;
        // If the device has an earpiece, then use it.
        if (!defaultToSpeakerphone) {
            if (hasEarpiece()) {
                selectedDevice = QNAudioDevice.EARPIECE;
            } else {
                Logger.warn("Device doesn't support earpiece, fallback to speakerphone.");
            }
        }
        // Created now, but registered only in start() and unregistered in stop().
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        this.state = AudioEngineState.INITIALIZED;

        Logger.debug("Default QNAudioDevice: " + selectedDevice + " AudioScene: " + audioScene.name());
    }

    /**
     * Listeners live on the current microphone callback, which exists only between start() and
     * stop(). At other times the listener is not kept, and each start() begins with an empty list.
     */
    public final void addFrameListener(QNAudioFrameListener listener) {
        synchronized (frameLock) {
            if (microphoneCallback != null) {
                microphoneCallback.frameListeners.add(listener);
            }
        }
    }

    public final void removeFrameListener(QNAudioFrameListener listener) {
        synchronized (frameLock) {
            if (microphoneCallback != null) {
                microphoneCallback.frameListeners.remove(listener);
            }
        }
    }

    /**
     * The gain applied to microphone frames; like the listeners, it lives on the current callback.
     */
    public final void setVolume(double volume) {
        // Not locked; the callback copies gain once per frame, so a change applies from the next
        // frame. start() replaces the callback, so the gain returns to 1.0 each session.
        if (microphoneCallback != null) {
            microphoneCallback.gain = volume;
        }
    }

    /**
     * Has effect only after start(), which creates the record error callback; each start() builds
     * a new one without a listener.
     */
    public final void setMicrophoneAudioEventListener(QNMicrophoneEventListener listener) {
        if (recordErrorCallback != null) {
            recordErrorCallback.errorListener = listener;
        }
    }

    /**
     * Both return false when no module has been built yet.
     */
    public final boolean startRecording() {
        return audioDeviceModule != null && audioDeviceModule.startRecording();
    }

    public final boolean stopRecording() {
        return audioDeviceModule != null && audioDeviceModule.stopRecording();
    }

    /**
     * The lock that AudioFrameDispatcher delivers playback frames under.
     */
    public static Object getFrameListenerLock(AudioEngine engine) {
        // Returns the lock that onAudioDataAvailable holds, so changes to the dispatcher's
        // listener list can be made under it.
        return engine.dataLock;
    }

    /**
     * Creates the audio device module and starts audio routing.
     */
    @SuppressLint("WrongConstant")
    public final synchronized void start() {
        // UNINITIALIZED, which stop() leaves behind, and RUNNING both end the call without
        // changes.
        if (this.state == AudioEngineState.UNINITIALIZED) {
            Logger.error("Error: please initialize first");
            return;
        }
        if (this.state == AudioEngineState.RUNNING) {
            Logger.error("AudioManager is already active");
            return;
        }
        Logger.info("AudioManager starting...");
        // Read before updateAudioMode changes the mode, so resetState can restore the caller's
        // mode.
        savedAudioMode = this.audioManager.getMode();
        // Refreshed before the module is built, which picks its mode and source by it.
        hasWiredHeadset = hasWiredHeadset();

        // Kept in a field so setMicrophoneAudioEventListener can attach a listener later.
        recordErrorCallback = new RecordErrorCallback();
        // Communication mode and the VOICE_COMMUNICATION source are used only for the VOICE_CHAT
        // scene with no wired headset. For example, DEFAULT with a headset records from MIC in
        // normal mode.
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(audioScene == QNAudioScene.VOICE_CHAT && !hasWiredHeadset)
                .setAudioSource(audioScene == QNAudioScene.VOICE_CHAT && !hasWiredHeadset ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC)
                .setUseLowLatencyOutput(config.isUseLowLatencyOutput())
                .setAudioRecordEventListener(new AudioRecordEventListener())
                .setAudioRecordErrorCallback(recordErrorCallback)
                .setAudioTrackEventListener(new AudioTrackEventListener())
                .setAudioTrackErrorCallback(new AudioTrackErrorListener());
        if (disableAec) {
            Logger.warn("Disable built-in AEC even if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            Logger.info("Enable built-in AEC if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(true);
        }

        // The built-in suppressor is also turned off when the SDK's own denoise is enabled in the
        // soft AEC config.
        if (disableNs || config.getAudioSoftAECConfig().enableRtcDenoise) {
            Logger.warn("Disable built-in NS even if device supports it");
            builder.setUseHardwareNoiseSuppressor(false);
        } else {
            Logger.info("Enable built-in NS if device supports it");
            builder.setUseHardwareNoiseSuppressor(true);
        }

        // 16 kHz input and output are chosen when the model is listed in models16kHz or the config
        // asks for 16 kHz, but never with external recording.
        if ((models16kHz.contains(Build.MODEL) || config.getAudioRecordSampleRate() == RTCSdkConfig.AudioRecordSampleRate.SampleRate16k)
                && !externalAudioRecord) {
            Logger.warn("use low audio sample rate (16kHz) on " + Build.MODEL);
            builder.setInputSampleRate(16000);
            builder.setOutputSampleRate(16000);
        } else {
            Logger.info("use default audio sample rate on " + Build.MODEL);
        }
        // resetAudioFormat must run after this, since it reads channel count, rate and sample
        // width from the module.
        audioDeviceModule = (JavaAudioDeviceModule) builder.createAudioDeviceModule();
        resetAudioFormat();
        audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);
        // New callback objects are made each start, so listeners and gain from an earlier session
        // are not carried over.
        microphoneCallback = new GainAudioSourceCallback();
        audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneCallback);
        audioSourceCallback = new ListenerHolder();
        audioDeviceModule.setAudioSourceCallback(audioSourceCallback);
        playDataCallback = new AudioFrameDispatcher();
        audioDeviceModule.setPlayDataCallback(playDataCallback);

        this.state = AudioEngineState.STARTED;

        // Store current audio state so we can restore it when stop() is called.
        activeDevice = QNAudioDevice.NONE;

        // Captured before updateAudioMode and setMicrophoneMute below change them.
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        updateAudioMode();
        // we always disable mic mute.
        setMicrophoneMute(false);
        availableDevices.clear();

        // Start the bluetooth manager.
        Logger.debug("start...");
        // Bluetooth setup is skipped when the legacy BLUETOOTH permission is missing, except on
        // API 31 or higher for apps targeting 31 or higher, where that check is bypassed. It is
        // also skipped unless the Bluetooth manager is still UNINITIALIZED.
        if (!(Build.VERSION.SDK_INT >= 31 && bluetoothManager.context.getApplicationInfo().targetSdkVersion >= 31)
                && !Utils.hasPermission(bluetoothManager.context, "android.permission.BLUETOOTH")) {
            Logger.error("Process (pid=" + android.os.Process.myPid() + ") BLUETOOTH "
                    + Utils.hasPermission(bluetoothManager.context, "android.permission.BLUETOOTH")
                    + " API " + Build.VERSION.SDK_INT + " TARGET "
                    + bluetoothManager.context.getApplicationInfo().targetSdkVersion);
        } else if (bluetoothManager.bluetoothState != BluetoothState.UNINITIALIZED) {
            Logger.error("Invalid BT state");
        } else {
            // Setup goes on only if an adapter exists, SCO is usable off call and the headset
            // profile proxy request is accepted; the proxy connection then reports through
            // serviceListener.
            bluetoothManager.bluetoothHeadset = null;
            bluetoothManager.bluetoothDevice = null;
            bluetoothManager.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothManager.bluetoothAdapter == null) {
                Logger.error("Device does not support Bluetooth");
            } else if (!bluetoothManager.audioManager.isBluetoothScoAvailableOffCall()) {
                Logger.error("Bluetooth SCO audio is not available off call");
            } else if (!bluetoothManager.bluetoothAdapter.getProfileProxy(bluetoothManager.context,
                    bluetoothManager.serviceListener, BluetoothProfile.HEADSET)) {
                Logger.error("BluetoothAdapter.getProfileProxy(HEADSET) failed");
            } else {
                IntentFilter bluetoothFilter = new IntentFilter();
                // These two broadcasts are delivered to the Bluetooth manager's headset receiver.
                bluetoothFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                bluetoothFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                bluetoothManager.context.registerReceiver(bluetoothManager.bluetoothHeadsetReceiver, bluetoothFilter);
                // HEADSET_UNAVAILABLE marks setup as done; stop() releases the receiver, timer and
                // proxy only when the state has left UNINITIALIZED.
                bluetoothManager.bluetoothState = BluetoothState.HEADSET_UNAVAILABLE;
                Logger.debug("start done: BT state=" + bluetoothManager.bluetoothState);
            }
        }
        Logger.info("bluetooth enabled : " + this.bluetoothManager.isBluetoothEnabled());
        // With Bluetooth enabled, the first device update is left to the Bluetooth callbacks;
        // otherwise routing is set up now.
        if (!this.bluetoothManager.isBluetoothEnabled()) {
            updateAudioDeviceState();
        }
        // ACTION_HEADSET_PLUG is a sticky broadcast, so WiredHeadsetReceiver gets the current plug
        // state after registering, as well as later changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.context.registerReceiver(wiredHeadsetReceiver, filter);
        Logger.info("AudioManager started");
    }

    public final synchronized void stop() {
        Logger.info("AudioManager stop");
        // Only a started engine can be stopped. The state is set to UNINITIALIZED first, so device
        // updates triggered by callbacks during teardown return early.
        if (this.state != AudioEngineState.RUNNING && this.state != AudioEngineState.STARTED) {
            Logger.error("Trying to stop AudioManager in incorrect state: " + this.state);
            return;
        }
        this.state = AudioEngineState.UNINITIALIZED;
        // Unregister receiver for changes in the wired headset plugging state.
        context.unregisterReceiver(wiredHeadsetReceiver);
        Logger.debug("stop: BT state=" + bluetoothManager.bluetoothState);
        // SCO is stopped whenever an adapter was obtained. The receiver, timer and profile proxy
        // are released only if setup completed.
        if (bluetoothManager.bluetoothAdapter != null) {
            // Stop BT SCO connection with remote device if needed.
            bluetoothManager.stopScoAudio();
            // Close down remaining BT resources.
            if (bluetoothManager.bluetoothState != BluetoothState.UNINITIALIZED) {
                bluetoothManager.context.unregisterReceiver(bluetoothManager.bluetoothHeadsetReceiver);
                bluetoothManager.cancelTimer();
                if (bluetoothManager.bluetoothHeadset != null) {
                    bluetoothManager.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothManager.bluetoothHeadset);
                    bluetoothManager.bluetoothHeadset = null;
                }
                bluetoothManager.bluetoothAdapter = null;
                bluetoothManager.bluetoothDevice = null;
                bluetoothManager.bluetoothState = BluetoothState.UNINITIALIZED;
                Logger.debug("stop done: BT state=" + bluetoothManager.bluetoothState);
            }
        }
        // Restores the saved mode, speakerphone and mute before detaching the callbacks and
        // releasing the module.
        resetState();
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        audioDeviceModule.release();
        releaseDummyAudioTrack();
        microphoneCallback = null;
        audioSourceCallback = null;
        Logger.info("AudioManager stopped");
    }

    /**
     * Updates the set of available audio devices and selects the device to route audio to.
     */
    public final synchronized void updateAudioDeviceState() {
        Logger.warn("updateAudioDeviceState()");
        if (state == AudioEngineState.UNINITIALIZED) {
            Logger.error("RTCAudioManager is already stopped!");
            return;
        }
        // Update the set of available audio devices.
        if (bluetoothManager.bluetoothState == BluetoothState.HEADSET_UNAVAILABLE || bluetoothManager.bluetoothState == BluetoothState.SCO_DISCONNECTING) {
            bluetoothManager.updateDevice();
        }
        Logger.info("Bluetooth state : " + bluetoothManager.bluetoothState);

        Set<QNAudioDevice> newAudioDevices = new HashSet<>();
        // Bluetooth counts as available from the moment a headset is known until SCO starts
        // disconnecting.
        if (bluetoothManager.bluetoothState == BluetoothState.SCO_CONNECTED || bluetoothManager.bluetoothState == BluetoothState.SCO_CONNECTING || bluetoothManager.bluetoothState == BluetoothState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }
        // A wired headset hides the speaker and earpiece unless speaker is forced. For example,
        // forcedRoute 1 with a headset gives {WIRED_HEADSET, SPEAKER_PHONE}, plus BLUETOOTH if a
        // headset is known.
        if (hasWiredHeadset) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
            if (this.forcedRoute == 1) {
                newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            }
        } else {
            // No wired headset, hence the audio-device list can contain speaker phone
            // (on a tablet), or speaker phone and earpiece (on mobile phone).
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            // Earpiece availability is inferred from telephony support, so a device without it
            // offers only the speaker.
            if (hasEarpiece()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }
        availableDevices = newAudioDevices;


        // SCO is started or stopped only while RUNNING and speaker is not forced; otherwise the
        // code goes straight to device selection.
        if (state != AudioEngineState.RUNNING || this.forcedRoute == 1) {
            Logger.debug("Audio manager state : " + state + " ForceToSpeakerphone : " + (this.forcedRoute == 1));
        } else {
            // First, start or update Bluetooth SCO connection.
            boolean scoConnectionAttempted = bluetoothManager.bluetoothState == BluetoothState.HEADSET_AVAILABLE;
            // A pending connect or disconnect is torn down and device info refreshed, instead of
            // starting a new link.
            boolean needBluetoothAudioStop = bluetoothManager.bluetoothState == BluetoothState.SCO_DISCONNECTING || bluetoothManager.bluetoothState == BluetoothState.SCO_CONNECTING;
            if (needBluetoothAudioStop) {
                bluetoothManager.stopScoAudio();
                bluetoothManager.updateDevice();
            } else if (scoConnectionAttempted) {
                // Start BT SCO channel and wait for ACTION_SCO_AUDIO_STATE_UPDATED.
                Logger.info("startScoAudio()");
                boolean success;
                if (bluetoothManager.bluetoothState != BluetoothState.HEADSET_AVAILABLE) {
                    Logger.error("BT SCO connection fails - no headset available");
                    success = false;
                } else {
                    Logger.info("Starting Bluetooth SCO and waits for ACTION_SCO_AUDIO_STATE_UPDATED...");
                    // SCO_CONNECTING is set before SCO starts, and a timeout runnable is posted to
                    // run after 4000 ms. On success the method returns, and the device is chosen
                    // later, when onScoAudioConnectStateChanged reports the link.
                    bluetoothManager.bluetoothState = BluetoothState.SCO_CONNECTING;
                    bluetoothManager.audioManager.startBluetoothSco();
                    bluetoothManager.handler.postDelayed(bluetoothManager.bluetoothTimeoutRunnable, 4000L);
                    Logger.debug("startScoAudio done: BT state=" + bluetoothManager.bluetoothState
                            + ", SCO is on: " + bluetoothManager.audioManager.isBluetoothScoOn());
                    success = true;
                }
                if (success) {
                    return;
                }
                Logger.debug("startScoAudio failed");
                // Bluetooth is dropped from the set so it cannot be selected below.
                availableDevices.remove(QNAudioDevice.BLUETOOTH);
            }
        }
        // Update selected audio device.
        QNAudioDevice newAudioDevice = selectedDevice;
        if (this.forcedRoute == 1) {
            Logger.info("use audio route to speakerphone.");
            newAudioDevice = QNAudioDevice.SPEAKER_PHONE;
        } else if (bluetoothManager.bluetoothHeadset != null && bluetoothManager.bluetoothDevice != null
                && bluetoothManager.bluetoothHeadset.getConnectionState(bluetoothManager.bluetoothDevice) == BluetoothProfile.STATE_CONNECTED) {
            Logger.info("has bluetooth connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (hasWiredHeadset) {
            // If a wired headset is connected, but Bluetooth is not, then wired headset is used as
            // audio device.
            Logger.info("has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else if (this.forcedRoute == 0) {
            if (hasEarpiece()) {
                Logger.info("use audio route to earpiece.");
                newAudioDevice = QNAudioDevice.EARPIECE;
            } else {
                Logger.warn("Device doesn't support earpiece, use default audio output.");
            }
        } else {
            Logger.info("use default audio output.");
        }
        setAudioDeviceInternal(newAudioDevice);
        Logger.info("update QNAudioDevice state done");
    }

    private void setAudioDeviceInternal(QNAudioDevice device) {
        Logger.debug("setAudioDeviceInternal(device=" + device + ")");
        // Callers must pick from availableDevices; NONE is rejected after the assertion.
        Utils.assertTrue(availableDevices.contains(device));
        if (device == QNAudioDevice.NONE) {
            Logger.error("Invalid audio device selection");
            return;
        }
        // The speaker flag is set on for SPEAKER_PHONE and off for any other device, even when the
        // device is unchanged.
        setSpeakerphoneOn(device == QNAudioDevice.SPEAKER_PHONE);
        // Listeners and the native layer hear only real changes. The event text is the device
        // name, with ':' and the Bluetooth device name appended for BLUETOOTH.
        if (activeDevice != device) {
            activeDevice = device;
            QNRTCNative.onPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged,
                    new PlatformEvent.EventDeviceChanged(PlatformEvent.EventDeviceChanged.MICROPHONE,
                            activeDevice.name()
                                    + (activeDevice == QNAudioDevice.BLUETOOTH ? ":" + bluetoothManager.getDeviceName() : "")));
            if (deviceListener != null) {
                deviceListener.onAudioDeviceChanged(device);
            }
        }
    }

    /**
     * Writes only when the value differs from the current one.
     */
    private void setSpeakerphoneOn(boolean on) {
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * The scene is stored even when not applied now. With SCO on or a wired headset,
     * updateAudioMode is skipped; the stored scene is reapplied when SCO disconnects or the
     * headset is unplugged, since both paths call setAudioScene again.
     */
    public final void setAudioScene(QNAudioScene scene) {
        this.audioScene = scene;

        if (audioManager.isBluetoothScoOn()) {
            Logger.warn("BluetoothSco is connected, audio scene will be valid until sco disconnected");
            return;
        }
        if (hasWiredHeadset) {
            Logger.warn("Wired headset is plugged in, audio scene will be valid until it is plugged out");
            return;
        }
        // With an AEC mode set and the hardware flag on, the scene is forced to DEFAULT whatever
        // was passed in.
        if (config.getAudioAECMode() != RTCSdkConfig.AudioAECMode.Invalid && config.isAudioAECHardware()) {
            // use hardware
            Logger.info("overwrite audio scene from " + scene.name() + " to " + QNAudioScene.DEFAULT.name());
            this.audioScene = QNAudioScene.DEFAULT;
        }
        Logger.debug("setAudioScene: " + audioScene.name());
        updateAudioMode();
    }

    public final void resetAudioFormat() {
        // Channels are 2 for stereo input, else 1. Bits per sample are the module's format value
        // times 8, so 2 becomes 16.
        this.audioFormat = new QNAudioFormat(
                audioDeviceModule.isUseInputStereo() ? 2 : 1,
                audioDeviceModule.getInputSamplerate(),
                audioDeviceModule.getAudioFormat() * 8);
        Logger.debug("reset audio record format : " + audioFormat.toString());
    }

    @SuppressLint("WrongConstant")
    public final void resetState() {
        Logger.info("resetState");
        // Undoes what start() changed, using the values it saved, and ends any SCO link.
        setSpeakerphoneOn(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicrophoneMute);
        this.audioManager.setMode(savedAudioMode);
        bluetoothManager.stopScoAudio();
    }

    private void updateAudioMode() {
        boolean useCommunicationMode;
        boolean aecEnable;
        boolean nsEnable;
        // SCO on forces communication mode with both effects off; a wired headset gives normal
        // mode with both off.
        if (audioManager.isBluetoothScoOn()) {
            useCommunicationMode = true;
            aecEnable = false;
            nsEnable = false;
        } else if (hasWiredHeadset) {
            useCommunicationMode = false;
            aecEnable = false;
            nsEnable = false;
        } else {
            // Example: DEFAULT with recording ready but playback not gives normal mode, no AEC and
            // NS on; once both are ready, it switches to communication mode with AEC. VOICE_CHAT
            // always gets communication mode with AEC, and SOUND_EQUALIZE never gets communication
            // mode.
            useCommunicationMode = (audioScene == QNAudioScene.DEFAULT && recordReady && trackReady) || audioScene == QNAudioScene.VOICE_CHAT;
            aecEnable = ((audioScene == QNAudioScene.DEFAULT || audioScene == QNAudioScene.SOUND_EQUALIZE) && recordReady && trackReady) || audioScene == QNAudioScene.VOICE_CHAT;
            nsEnable = ((audioScene == QNAudioScene.DEFAULT || audioScene == QNAudioScene.SOUND_EQUALIZE) && recordReady && !trackReady);
        }
        Logger.debug("updateAudioMode: communicationModeOn = " + useCommunicationMode + " needAec " + aecEnable + " needNs " + nsEnable);

        int newMode = useCommunicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        // Only make changes if needed.
        if (audioManager.getMode() != newMode) {
            audioManager.setMode(newMode);
        }
        // Null before start() builds the module; in that case only the system mode is changed.
        if (audioDeviceModule != null) {
            audioDeviceModule.setUseCommunicationMode(useCommunicationMode);
        }
        // Reported on every call, even when the mode did not change.
        QNRTCNative.onPlatformEvent(PlatformEvent.PlatformEventType.AudioModeChanged,
                new PlatformEvent.EventAudioModeChanged(
                        audioScene, useCommunicationMode, aecEnable, nsEnable));
    }

    private synchronized void createDummyAudioTrack() {
        // Only with SCO on, above Android Q, and with neither recording nor playback ready does
        // this play an AudioTrack. The track has voice-communication usage, takes its rate and
        // channels from audioFormat, and nothing writes to it.
        if (audioManager.isBluetoothScoOn()) {
            // only open dummy audio track above android Q
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                boolean needDummyTrack = !recordReady && !trackReady;
                if (needDummyTrack) {
                    Logger.debug("Create dummy AudioTrack");
                    int sampleRate = audioFormat.getSampleRate();
                    int channels = audioFormat.getChannels();
                    int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    // Buffer size is the platform minimum for 16-bit PCM at that rate and channel
                    // layout.
                    int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    // An existing track is reused and played again rather than rebuilt.
                    if (dummyAudioTrack == null) {
                        dummyAudioTrack = new AudioTrack(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(), new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(channelConfig)
                                .build(), bufferSizeInBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    }
                    // A track that failed to initialize stays in the field without playing;
                    // release still clears it later.
                    if (dummyAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        Logger.error("Dummy AudioTrack was not initialized properly");
                        return;
                    }
                    dummyAudioTrack.play();
                }
            }
        }
    }

    private synchronized void releaseDummyAudioTrack() {
        if (dummyAudioTrack != null) {
            Logger.debug("Release dummy AudioTrack");
            // The track is stopped only if playing, then released and cleared, so a later create
            // builds a new one.
            if (dummyAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                dummyAudioTrack.stop();
            }
            dummyAudioTrack.release();
            dummyAudioTrack = null;
        }
    }

    private void setMicrophoneMute(boolean on) {
        final boolean wasMuted = audioManager.isMicrophoneMute();
        // Like setSpeakerphoneOn, writes only on change.
        if (wasMuted == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    /**
     * Gets the current earpiece state.
     */
    private boolean hasEarpiece() {
        // Telephony support stands in for an earpiece check; a device without it is treated as
        // having none.
        return this.context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Checks whether a wired headset is connected or not.
     * This is not a valid indication that audio playback is actually over
     * the wired headset as audio routing depends on other conditions.
     * We only use it as an early indicator (during initialization) of an attached wired headset.
     */
    @TargetApi(23)
    @SuppressWarnings("deprecation")
    private boolean hasWiredHeadset() {
        // Before API 23 the deprecated isWiredHeadsetOn is used. From 23 on, any wired headset or
        // USB audio device among all devices counts.
        if (Build.VERSION.SDK_INT < 23) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logger.info("mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    Logger.info("mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Device models, matched exactly against Build.MODEL, for which start() sets 16 kHz input and
     * output.
     */
    public static final List<String> models16kHz = Arrays.asList("MI 8",
            "MI 5s",
            "MI 5s Plus",
            "Nexus 6P",
            "OE106",
            "OPPO R9s",
            "vivo X7",
            "BAH-W09",
            "oi118 V18 Pro",
            "vivo X9s Plus",
            "MI 5X",
            "LLD-AL00",
            "PCRM00",
            "S3",
            "MI CC 9 Meitu Edition",
            "OPPO R9s Plus",
            "HWI-AL00",
            "vivo X21i A",
            "vivo x9puls",
            "SM-G9750",
            "SHT-W09",
            "MI NOTE PRO",
            "vivo X20A",
            "BND-AL10",
            "V1913A",
            "MI PAD 4 PLUS",
            "MI PAD 4",
            "vivo X7Plus",
            "ANE-AL00",
            "vivoY7s",
            "LYA-AL00",
            "V1818CA",
            "Mi Note 3",
            "LLD-AL10",
            "V1901A",
            "vivo X6S A");

    /**
     * Told when recording starts and when it is released.
     */
    public interface AudioRecordStateListener {
        void onAudioRecordStateChanged(AudioRecordState state);
    }

    public enum AudioRecordState {
        STARTED,
        STOPPED
    }

    public enum AudioEngineState {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        RUNNING
    }

    /**
     * Bluetooth manager callbacks that re-run routing on service and headset connection changes.
     */
    final class BluetoothStateListener implements BluetoothManager.BluetoothStateCallback {
        @Override
        public void onServiceConnectStateChanged(boolean isConnected) {
            Logger.info("onServiceConnectStateChanged : " + isConnected);
            updateAudioDeviceState();
        }

        @Override
        public void onBluetoothHeadsetConnectStateChanged(boolean isConnected) {
            Logger.info("onBluetoothHeadsetConnectStateChanged : " + isConnected);
            updateAudioDeviceState();
        }

        @Override
        public void onScoAudioConnectStateChanged(boolean isConnected) {
            Logger.info("onScoAudioConnectStateChanged : " + isConnected);
            // On SCO up, the mode becomes communication, a dummy track may start if the module has
            // nothing open, and Bluetooth is selected directly without a full device update. On
            // SCO down, the stored scene is reapplied, the dummy track is released and routing is
            // recomputed.
            if (isConnected) {
                updateAudioMode();
                createDummyAudioTrack();
                // Added before selecting, so the assertion in setAudioDeviceInternal holds.
                availableDevices.add(QNAudioDevice.BLUETOOTH);
                if (QNAudioDevice.BLUETOOTH != activeDevice) {
                    setAudioDeviceInternal(QNAudioDevice.BLUETOOTH);
                }
            } else {
                setAudioScene(audioScene);
                releaseDummyAudioTrack();
                updateAudioDeviceState();
            }
        }
    }

    final class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("WiredHeadsetReceiver - onReceive()");
            // The state extra is 1 when plugged. A missing extra counts as unplugged, and repeats
            // of the current state are ignored.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            if (hasWiredHeadset != plugged) {
                hasWiredHeadset = plugged;
                updateAudioDeviceState();
                // Plugging in switches to the headset's normal mode; unplugging reapplies the
                // stored scene, which may have been deferred while the headset was in.
                if (hasWiredHeadset) {
                    updateAudioMode();
                } else {
                    setAudioScene(audioScene);
                }
            }
        }
    }

    /**
     * Track failures go to the native layer only: init errors as 23008, start and runtime errors
     * both as 23009.
     */
    final class AudioTrackErrorListener implements JavaAudioDeviceModule.AudioTrackErrorCallback {
        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            Logger.error("Audio track init error : " + errorMessage);
            QNRTCNative.onSDKError(new PlatformEvent.EventSDKError(
                    23008, errorMessage
            ));
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            Logger.error("Audio track start error : [" + errorCode + ", " + errorMessage + "]");
            QNRTCNative.onSDKError(new PlatformEvent.EventSDKError(
                    23009, errorMessage
            ));
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            Logger.error("Audio track error : " + errorMessage);
            QNRTCNative.onSDKError(new PlatformEvent.EventSDKError(
                    23009, errorMessage
            ));
        }
    }

    final class AudioTrackEventListener implements JavaAudioDeviceModule.AudioTrackEventListener {

        @Override
        public void onWebRtcAudioTrackInitDone() {
            Logger.info("onWebRtcAudioTrackInitDone");
            // Playback readiness changes the mode; once ready, the dummy track is dropped, and on
            // release one may be opened again.
            trackReady = true;
            updateAudioMode();
            releaseDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioTrackReleased() {
            Logger.info("onWebRtcAudioTrackReleased");
            trackReady = false;
            updateAudioMode();
            createDummyAudioTrack();
        }
    }

    /**
     * Record failures go to the app's microphone listener, if set, and to the native layer: init
     * errors as 23006, start and runtime errors as 23007.
     */
    public final class RecordErrorCallback implements JavaAudioDeviceModule.AudioRecordErrorCallback {
        public QNMicrophoneEventListener errorListener;

        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            Logger.error("Audio record init error : " + errorMessage);
            if (errorListener != null) {
                errorListener.onError(23006, errorMessage);
            }
            QNRTCNative.onSDKError(new PlatformEvent.EventSDKError(
                    23006, errorMessage
            ));
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
            Logger.error("Audio record start error : [" + errorCode + ", " + errorMessage + "]");
            if (errorListener != null) {
                errorListener.onError(23007, errorMessage);
            }
            QNRTCNative.onSDKError(new PlatformEvent.EventSDKError(
                    23007, errorMessage
            ));
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            Logger.error("Audio record error : " + errorMessage);
            if (errorListener != null) {
                errorListener.onError(23007, errorMessage);
            }
            QNRTCNative.onSDKError(new PlatformEvent.EventSDKError(
                    23007, errorMessage
            ));
        }
    }

    final class AudioRecordEventListener implements JavaAudioDeviceModule.AudioRecordEventListener {

        @Override
        public void onWebRtcAudioRecordInitDone() {
            Logger.info("onWebRtcAudioRecordInitDone");
            // Same pattern as playback: readiness updates the mode and drops the dummy track, and
            // release reverses it.
            recordReady = true;
            updateAudioMode();
            releaseDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioRecordStarted() {
            // Reports start only; the stopped state is reported on release.
            if (stateListener != null) {
                stateListener.onAudioRecordStateChanged(AudioRecordState.STARTED);
            }
        }

        @Override
        public void onWebRtcAudioRecordReleased() {
            Logger.info("onWebRtcAudioRecordReleased");
            recordReady = false;
            updateAudioMode();
            createDummyAudioTrack();
            if (stateListener != null) {
                stateListener.onAudioRecordStateChanged(AudioRecordState.STOPPED);
            }
        }
    }

    /**
     * Passes frames to listeners without changing them. Rewinding before the loop and after each
     * listener gives every listener the buffer from position 0.
     */
    public final class ListenerHolder implements JavaAudioDeviceModule.AudioSourceCallback {
        public final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

        @Override
        public void onAudioSourceAvailable(ByteBuffer audioSource, int sampleSize, long timestampNs) {
            synchronized (frameLock) {
                audioSource.rewind();
                for (QNAudioFrameListener listener : frameListeners) {
                    // Format details come from audioFormat, which resetAudioFormat sets in
                    // start().
                    listener.onAudioFrameAvailable(audioSource, sampleSize, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels());
                    audioSource.rewind();
                }
            }
        }
    }

    /**
     * Microphone path: applies gain in place, hands the result to listeners, then copies it to the
     * native layer, all under frameLock.
     */
    public final class GainAudioSourceCallback implements JavaAudioDeviceModule.AudioSourceCallback {
        final List<QNAudioFrameListener> frameListeners = new ArrayList<>();
        public double gain = 1.0D;

        @Override
        public void onAudioSourceAvailable(ByteBuffer audioSource, int sampleSize, long timestampNs) {
            synchronized (frameLock) {
                audioSource.rewind();
                // Gains from 0.99 to 1.0 are treated as unity, and the buffer is left untouched.
                if (gain < 0.99f || gain > 1.0f) {
                    // Scale the 16-bit samples by the gain, clamped to the short range.
                    double currentGain = gain;
                    // Samples are read as 16-bit values in native order, and the buffer's own
                    // order is restored afterwards. The absolute getShort and putShort calls leave
                    // the position alone.
                    ByteOrder byteOrder = audioSource.order();
                    audioSource.order(ByteOrder.nativeOrder());
                    // Steps by 2 bytes, so sampleSize is treated as a byte count.
                    for (int i = 0; i < sampleSize; i += 2) {
                        // Example: sample 20000 at gain 2.0 gives 40000, clamped to 32767. At gain
                        // 0.5, -1001 becomes -500, since the cast truncates toward zero.
                        int value = (int) (audioSource.getShort(i) * currentGain);
                        if (value < Short.MIN_VALUE) {
                            value = Short.MIN_VALUE;
                        } else if (value > Short.MAX_VALUE) {
                            value = Short.MAX_VALUE;
                        }
                        audioSource.putShort(i, (short) value);
                    }
                    audioSource.order(byteOrder);
                    audioSource.rewind();
                }
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(audioSource, sampleSize, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels());
                    audioSource.rewind();
                }
                // The native layer gets a fresh copy of sampleSize bytes of the scaled data; the
                // buffer is rewound after the copy.
                byte[] data = new byte[sampleSize];
                audioSource.get(data, 0, sampleSize);
                QNRTCNative.onMicrophoneData(data, sampleSize);
                audioSource.rewind();
            }
        }
    }

    /**
     * Playback path: hands each frame to listeners under dataLock, rewinding after each so the
     * next one reads from the start.
     */
    public final class AudioFrameDispatcher implements JavaAudioDeviceModule.AudioDataCallback {
        public final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

        @Override
        public void onAudioDataAvailable(ByteBuffer srcBuffer, int lengthInBytes, int bitsPerSample, int sampleRate, int channels, long presentationTimeNs) {
            synchronized (dataLock) {
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(srcBuffer, lengthInBytes, bitsPerSample, sampleRate, channels);
                    srcBuffer.rewind();
                }
            }
        }
    }
}
