// Stand-in for the native RTC engine: Robolectric hands LocalAudioTrackImpl's native methods here,
// and these hand them to QNRTCNative.
package stubs.shadows;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.qiniu.droid.rtc.track.LocalAudioTrackImpl", isInAndroidSdk = false)
public class ShadowLocalAudioTrackImpl {
    @Implementation
    protected static boolean nativeAddAudioFilter(long track, RTCAudioFilter audioFilter) {
        return QNRTCNative.addAudioFilter(track, audioFilter);
    }

    @Implementation
    protected static boolean nativeRemoveAudioFilter(long track, long audioFilter) {
        return QNRTCNative.removeAudioFilter(track, audioFilter);
    }

    @Implementation
    protected static boolean nativeAddAudioMusicMixer(long track, long mixer) {
        return QNRTCNative.addAudioMixer(track, mixer);
    }

    @Implementation
    protected static boolean nativeRemoveAudioMusicMixer(long track, long mixer) {
        return QNRTCNative.removeAudioMixer(track, mixer);
    }

    @Implementation
    protected static boolean nativeAddAudioEffectMixer(long track, long mixer) {
        return QNRTCNative.addAudioMixer(track, mixer);
    }

    @Implementation
    protected static boolean nativeRemoveAudioEffectMixer(long track, long mixer) {
        return QNRTCNative.removeAudioMixer(track, mixer);
    }

    @Implementation
    protected static boolean nativeAddAudioSourceMixer(long track, long mixer) {
        return QNRTCNative.addAudioMixer(track, mixer);
    }

    @Implementation
    protected static boolean nativeRemoveAudioSourceMixer(long track, long mixer) {
        return QNRTCNative.removeAudioMixer(track, mixer);
    }

    @Implementation
    protected static float nativeGetVolume(long track) {
        return QNRTCNative.getVolume(track);
    }
}
