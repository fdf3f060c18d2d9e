// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel.audio;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * The audio device module: playout goes through one WebRtcOpenSLESPlayer, the project's own class,
 * which it hands the track listener, play-data callback, mute and communication mode.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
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

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private boolean useCommunicationMode = true;
        private AudioTrackErrorCallback audioTrackErrorCallback;
        private AudioTrackEventListener audioTrackEventListener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setUseCommunicationMode(boolean useCommunicationMode) {
            this.useCommunicationMode = useCommunicationMode;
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

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Context context;
    final WebRtcOpenSLESPlayer player;
    private boolean useCommunicationMode;

    private JavaAudioDeviceModule(Builder builder) {
        context = builder.context;
        player = new WebRtcOpenSLESPlayer(builder.audioTrackErrorCallback);
        player.setAudioTrackEventListener(builder.audioTrackEventListener);
        setUseCommunicationMode(builder.useCommunicationMode);
    }

    public void setUseCommunicationMode(boolean useCommunicationMode) {
        this.useCommunicationMode = useCommunicationMode;
        player.setUseCommunicationMode(useCommunicationMode);
    }

    public void setPlayDataCallback(AudioDataCallback callback) {
        player.setPlayDataCallback(callback);
    }

    public void setSpeakerMute(boolean mute) {
        player.setSpeakerMute(mute);
    }

    @Override
    public void release() {
        player.setAudioTrackEventListener(null);
        player.setPlayDataCallback(null);
    }
}
