package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Events of the SDK as a whole, given to RTCCore.init.
 */
public interface QNRTCEventListener {
    /**
     * 音频路由发生变化
     */
    void onAudioRouteChanged(QNAudioDevice device);
}
