package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;

/**
 * The native source mixer: tracks are handed its native handle, which is 0 until it is made and
 * after it is released.
 */
public class RTCAudioSourceMixer implements QNAudioSourceMixer {
    public final QNAudioSourceMixerListener listener;
    public long nativeHandle;

    public RTCAudioSourceMixer(QNAudioSourceMixerListener listener) {
        this.listener = listener;
    }

    /**
     * Tracks check this first. A mixer with handle 0 is neither added nor removed, and the call
     * returns false.
     */
    public boolean hasNativeHandle() {
        return nativeHandle != 0;
    }
}
