/*
 * Bridges a native OpenSL ES player to Java listeners. Native code calls the @CalledByNative
 * methods to report playout init, init failure, stop and each rendered buffer, and these are
 * forwarded to the optional event listener, error callback and data callback. Native code also
 * supplies a handle through setNativeOpenSLESPlayer. The mute and communication-mode setters pass
 * that handle to static native methods and do nothing while it is still zero.
 */
package org.britevel.audio;

import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

import org.britevel.CalledByNative;
import org.britevel.Logging;
import org.britevel.ThreadUtils;

class WebRtcOpenSLESPlayer {
    private static final String TAG = "WebRtcOpenSLESPlayer";
    @Nullable
    private final JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback;
    private final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();

    @Nullable
    private JavaAudioDeviceModule.AudioTrackEventListener trackEventListener;
    @Nullable
    private JavaAudioDeviceModule.AudioDataCallback trackPlayDataCallback;

    /**
     * Handle supplied by native code; zero means none has been set yet.
     */
    private long nativeOpenSLESPlayer;

    public WebRtcOpenSLESPlayer(JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @CalledByNative
    private boolean initPlayout() {
        Logging.d(TAG, "initPlayout");
        // Copied to a local so the null check and the call use the same reference even if
        // setAudioTrackEventListener replaces the field in between.
        JavaAudioDeviceModule.AudioTrackEventListener listener = this.trackEventListener;
        if (listener != null) {
            listener.onWebRtcAudioTrackInitDone();
        }
        // Always reports success to native code; init failures arrive separately through
        // initPlayoutFailed.
        return true;
    }

    @CalledByNative
    private void initPlayoutFailed(String errorMessage) {
        Logging.e(TAG, "initPlayoutFailed : " + errorMessage);
        // errorCallback is fixed at construction and may be null, in which case the failure is
        // only logged.
        if (this.errorCallback != null) {
            this.errorCallback.onWebRtcAudioTrackInitError(errorMessage);
        }
    }

    @CalledByNative
    private boolean stopPlayout() {
        Logging.d(TAG, "stopPlayout");
        JavaAudioDeviceModule.AudioTrackEventListener listener = this.trackEventListener;
        if (listener != null) {
            listener.onWebRtcAudioTrackReleased();
        }
        return true;
    }

    @CalledByNative
    private void OnPlayoutDataGot(ByteBuffer byteBuffer, int lengthInBytes, int bitsPerSample, int sampleRate,
                                  int channels) {
        JavaAudioDeviceModule.AudioDataCallback dataCallback = this.trackPlayDataCallback;
        if (dataCallback != null) {
            // The timestamp is taken here when the buffer reaches Java, not when native code
            // produced it; the buffer and format values pass through unchanged.
            dataCallback.onAudioDataAvailable(byteBuffer, lengthInBytes, bitsPerSample, sampleRate,
                    channels, System.nanoTime());
        }
    }

    @CalledByNative
    public void setNativeOpenSLESPlayer(long nativeOpenSLESPlayer) {
        Logging.d(TAG, "setNativeOpenSLESPlayer : " + nativeOpenSLESPlayer);
        this.nativeOpenSLESPlayer = nativeOpenSLESPlayer;
    }

    /**
     * Guards each native setter so a zero handle is never passed to native code; the call is
     * logged and dropped instead.
     */
    private boolean checkNativeHandle() {
        if (nativeOpenSLESPlayer == 0) {
            Logging.w(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        } else {
            return true;
        }
    }

    private static native void nativeSetSpeakerMute(long nativeOpenSLESPlayer, boolean mute);

    private static native void nativeSetUseCommunicationMode(long nativeOpenSLESPlayer, boolean useCommunicationMode);

    public void setSpeakerMute(boolean mute) {
        Logging.i(TAG, "setSpeakerMute(" + mute + ")");
        if (checkNativeHandle()) {
            nativeSetSpeakerMute(nativeOpenSLESPlayer, mute);
        }
    }

    public void setUseCommunicationMode(boolean useCommunicationMode) {
        Logging.i(TAG, "setUseCommunicationMode : " + useCommunicationMode);
        if (checkNativeHandle()) {
            nativeSetUseCommunicationMode(nativeOpenSLESPlayer, useCommunicationMode);
        }
    }

    public void setAudioTrackEventListener(@Nullable JavaAudioDeviceModule.AudioTrackEventListener trackEventListener) {
        Logging.d(TAG, "Set audio track event listener: " + trackEventListener);
        // Takes effect for the next native callback; null stops the notifications.
        this.trackEventListener = trackEventListener;
    }

    public void setPlayDataCallback(@Nullable JavaAudioDeviceModule.AudioDataCallback dataCallback) {
        Logging.d(TAG, "Set play data callback: " + dataCallback);
        this.trackPlayDataCallback = dataCallback;
    }
}
