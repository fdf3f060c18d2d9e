package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;

/**
 * The native effect mixer: tracks are handed its native handle, which is 0 until it is made and
 * after it is released.
 */
public class RTCAudioEffectMixer implements QNAudioEffectMixer {
    public final QNAudioEffectMixerListener listener;
    public long nativeHandle;

    public RTCAudioEffectMixer(QNAudioEffectMixerListener listener) {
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
