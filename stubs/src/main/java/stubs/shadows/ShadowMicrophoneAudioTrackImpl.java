// Stand-in for the native RTC engine: Robolectric hands MicrophoneAudioTrackImpl's native methods
// here, and these hand them to QNRTCNative.
package stubs.shadows;

import com.qiniu.droid.rtc.core.QNRTCNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl", isInAndroidSdk = false)
public class ShadowMicrophoneAudioTrackImpl extends ShadowLocalAudioTrackImpl {
    @Implementation
    protected static void nativeSetEarMonitorEnabled(long track, boolean enabled) {
        QNRTCNative.setEarMonitorEnabled(track, enabled);
    }

    @Implementation
    protected static boolean nativeIsEarMonitorEnabled(long track) {
        return QNRTCNative.isEarMonitorEnabled(track);
    }

    @Implementation
    protected static void nativeSetPlayingVolume(long track, float playingVolume) {
        QNRTCNative.setPlayingVolume(track, playingVolume);
    }

    @Implementation
    protected static float nativeGetPlayingVolume(long track) {
        return QNRTCNative.getPlayingVolume(track);
    }

    @Implementation
    protected static void nativeUpdateRecordingState(long track, boolean isRecording) {
        QNRTCNative.updateRecordingState(track, isRecording);
    }
}
