// Stand-in for the native RTC engine: Robolectric hands WebRtcOpenSLESPlayer's native methods here,
// and these hand them to QNRTCNative.
package stubs.shadows;

import com.qiniu.droid.rtc.core.QNRTCNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.britevel.audio.WebRtcOpenSLESPlayer", isInAndroidSdk = false)
public class ShadowWebRtcOpenSLESPlayer {
    @Implementation
    protected static void nativeSetSpeakerMute(long player, boolean mute) {
        QNRTCNative.setPlayerSpeakerMute(player, mute);
    }

    @Implementation
    protected static void nativeSetUseCommunicationMode(long player, boolean communicationMode) {
        QNRTCNative.setPlayerCommunicationMode(player, communicationMode);
    }
}
