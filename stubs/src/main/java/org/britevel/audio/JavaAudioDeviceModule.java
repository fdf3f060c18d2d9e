// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.qiniu.droid.rtc.core.QNRTCNative;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.britevel.Logging;

/**
 * The audio device module. Playout goes through one WebRtcOpenSLESPlayer, the project's own class,
 * which it hands the track listener, play-data callback, mute and communication mode; the native
 * engine plays through it with startPlayout/playout/stopPlayout. Recording reads the host's
 * AudioRecord on its own thread and hands 10 ms buffers to the microphone and audio-source
 * callbacks.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final String TAG = "JavaAudioDeviceModule";

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioTrackEventListener {
        void onWebRtcAudioTrackInitDone();

        void onWebRtcAudioTrackReleased();
    }

    public interface AudioDataCallback {
        void onAudioDataAvailable(ByteBuffer buffer, int lengthInBytes, int bitsPerSample, int sampleRate,
                                  int channels, long presentationTimeNs);
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordEventListener {
        void onWebRtcAudioRecordInitDone();

        void onWebRtcAudioRecordStarted();

        void onWebRtcAudioRecordReleased();
    }

    /** Gets each recorded buffer: sampleSize bytes of 16-bit PCM. */
    public interface AudioSourceCallback {
        void onAudioSourceAvailable(ByteBuffer audioSource, int sampleSize, long timestampNs);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private boolean useCommunicationMode = true;
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private int inputSampleRate = 48000;
        /**
         * outputSampleRate and useLowLatencyOutput are never read here, and playout takes its rate
         * from each playout call; WebRTC's module uses them to open its AudioTrack.
         */
        private int outputSampleRate = 48000;
        private boolean useLowLatencyOutput;
        /**
         * Both hardware flags are stored but never read, so startRecording attaches no platform
         * AcousticEchoCanceler or NoiseSuppressor, which WebRTC's module enables on its
         * AudioRecord session when these are set.
         */
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;
        private AudioTrackErrorCallback audioTrackErrorCallback;
        private AudioTrackEventListener audioTrackEventListener;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioRecordEventListener audioRecordEventListener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setUseCommunicationMode(boolean useCommunicationMode) {
            this.useCommunicationMode = useCommunicationMode;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setInputSampleRate(int inputSampleRate) {
            this.inputSampleRate = inputSampleRate;
            return this;
        }

        public Builder setOutputSampleRate(int outputSampleRate) {
            this.outputSampleRate = outputSampleRate;
            return this;
        }

        public Builder setUseLowLatencyOutput(boolean useLowLatencyOutput) {
            this.useLowLatencyOutput = useLowLatencyOutput;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            this.useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            this.useHardwareNoiseSuppressor = use;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            this.audioTrackErrorCallback = audioTrackErrorCallback;
            return this;
        }

        public Builder setAudioTrackEventListener(AudioTrackEventListener audioTrackEventListener) {
            this.audioTrackEventListener = audioTrackEventListener;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            this.audioRecordErrorCallback = audioRecordErrorCallback;
            return this;
        }

        public Builder setAudioRecordEventListener(AudioRecordEventListener audioRecordEventListener) {
            this.audioRecordEventListener = audioRecordEventListener;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    final Builder settings;
    final WebRtcOpenSLESPlayer player;
    private final long playerHandle;
    private volatile int inputSampleRate;
    private volatile boolean inputStereo;
    private volatile boolean externalAudioRecord;
    private volatile AudioSourceCallback microphoneCallback;
    private volatile AudioSourceCallback audioSourceCallback;
    private final AtomicBoolean playing = new AtomicBoolean();
    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording;

    private JavaAudioDeviceModule(Builder builder) {
        settings = builder;
        inputSampleRate = builder.inputSampleRate;
        player = new WebRtcOpenSLESPlayer(builder.audioTrackErrorCallback);
        playerHandle = QNRTCNative.createNativePlayer();
        player.setNativeOpenSLESPlayer(playerHandle);
        player.setAudioTrackEventListener(builder.audioTrackEventListener);
        player.setUseCommunicationMode(builder.useCommunicationMode);
    }

    public void setUseCommunicationMode(boolean useCommunicationMode) {
        player.setUseCommunicationMode(useCommunicationMode);
    }

    public void setPlayDataCallback(AudioDataCallback callback) {
        player.setPlayDataCallback(callback);
    }

    public void setSpeakerMute(boolean mute) {
        player.setSpeakerMute(mute);
    }

    /** The native handle of this module's player. */
    public long getPlayerHandle() {
        return playerHandle;
    }

    public void enableExternalAudioRecord(boolean enable) {
        externalAudioRecord = enable;
    }

    public void setMicrophoneAudioSourceCallback(AudioSourceCallback callback) {
        microphoneCallback = callback;
    }

    public void setAudioSourceCallback(AudioSourceCallback callback) {
        audioSourceCallback = callback;
    }

    public void setInputAudioParams(int sampleRate, int channels) {
        inputSampleRate = sampleRate;
        inputStereo = channels == 2;
    }

    public int getInputSamplerate() {
        return inputSampleRate;
    }

    public boolean isUseInputStereo() {
        return inputStereo;
    }

    /** Bytes per recorded sample. */
    public int getAudioFormat() {
        return 2;
    }

    /**
     * Opens the host's AudioRecord and reads it on a thread of its own, a 10 ms buffer at a time.
     * Failures go to the record error callback; false when recording did not start.
     */
    public synchronized boolean startRecording() {
        if (recording) {
            return true;
        }
        int channelConfig = inputStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int bufferBytes = inputSampleRate / 100 * (inputStereo ? 2 : 1) * 2;
        AudioRecord record;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(inputSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(settings.audioSource, inputSampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(2 * minBuffer, bufferBytes));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            recordInitError("AudioRecord ctor error: " + e.getMessage());
            return false;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            recordInitError("Failed to create a new AudioRecord instance");
            return false;
        }
        if (settings.audioRecordEventListener != null) {
            settings.audioRecordEventListener.onWebRtcAudioRecordInitDone();
        }
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            recordStartError(record, AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION, "AudioRecord.startRecording failed: " + e.getMessage());
            return false;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recordStartError(record, AudioRecordStartErrorCode.AUDIO_RECORD_START_STATE_MISMATCH,
                    "AudioRecord.startRecording failed - incorrect state: " + record.getRecordingState());
            return false;
        }
        audioRecord = record;
        recording = true;
        if (settings.audioRecordEventListener != null) {
            settings.audioRecordEventListener.onWebRtcAudioRecordStarted();
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferBytes).order(ByteOrder.nativeOrder());
        recordThread = new Thread(() -> readRecord(record, buffer), "AudioRecordJavaThread");
        recordThread.start();
        return true;
    }

    private void readRecord(AudioRecord record, ByteBuffer buffer) {
        while (recording) {
            buffer.clear();
            int read = record.read(buffer, buffer.capacity());
            if (read != buffer.capacity()) {
                Logging.e(TAG, "AudioRecord.read failed: " + read);
                if (settings.audioRecordErrorCallback != null && read < 0) {
                    settings.audioRecordErrorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + read);
                }
            } else {
                long timestampNs = System.nanoTime();
                AudioSourceCallback microphone = microphoneCallback;
                AudioSourceCallback source = audioSourceCallback;
                if (microphone != null) {
                    microphone.onAudioSourceAvailable(buffer, read, timestampNs);
                }
                if (source != null) {
                    buffer.rewind();
                    source.onAudioSourceAvailable(buffer, read, timestampNs);
                }
            }
            // a device hands a buffer every 10 ms (the host's clock stands still: real time paces it)
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void recordInitError(String message) {
        Logging.e(TAG, message);
        if (settings.audioRecordErrorCallback != null) {
            settings.audioRecordErrorCallback.onWebRtcAudioRecordInitError(message);
        }
    }

    private void recordStartError(AudioRecord record, AudioRecordStartErrorCode code, String message) {
        Logging.e(TAG, message);
        record.release();
        if (settings.audioRecordErrorCallback != null) {
            settings.audioRecordErrorCallback.onWebRtcAudioRecordStartError(code, message);
        }
    }

    /** Stops and releases the AudioRecord; false when it was not recording. */
    public boolean stopRecording() {
        Thread thread;
        AudioRecord record;
        synchronized (this) {
            if (!recording) {
                return false;
            }
            recording = false;
            thread = recordThread;
            record = audioRecord;
            recordThread = null;
            audioRecord = null;
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        record.stop();
        record.release();
        if (settings.audioRecordEventListener != null) {
            settings.audioRecordEventListener.onWebRtcAudioRecordReleased();
        }
        return true;
    }

    /**
     * The native engine plays 16-bit PCM: the first buffer initialises the player, which is then
     * handed each buffer until stopPlayout.
     */
    public void playout(ByteBuffer pcm, int lengthInBytes, int sampleRate, int channels) {
        if (playing.compareAndSet(false, true)) {
            callPlayer("initPlayout", new Class<?>[0]);
        }
        callPlayer("OnPlayoutDataGot", new Class<?>[]{ByteBuffer.class, int.class, int.class, int.class, int.class},
                pcm, lengthInBytes, 16, sampleRate, channels);
    }

    public void stopPlayout() {
        if (playing.compareAndSet(true, false)) {
            callPlayer("stopPlayout", new Class<?>[0]);
        }
    }

    /** Calls the player's @CalledByNative members, as the native engine does. */
    private Object callPlayer(String name, Class<?>[] types, Object... args) {
        try {
            Method method = WebRtcOpenSLESPlayer.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(player, args);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("WebRtcOpenSLESPlayer." + name, e);
        }
    }

    @Override
    public void release() {
        stopRecording();
        stopPlayout();
        player.setAudioTrackEventListener(null);
        player.setPlayDataCallback(null);
        QNRTCNative.destroyNativePlayer(playerHandle);
    }
}
