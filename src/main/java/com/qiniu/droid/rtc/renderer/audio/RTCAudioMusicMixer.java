package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;

/**
 * The native music mixer: tracks are handed its native handle, which is 0 until it is made and
 * after it is released.
 */
public class RTCAudioMusicMixer implements QNAudioMusicMixer {
    public final QNAudioMusicMixerListener listener;
    public long nativeHandle;

    public RTCAudioMusicMixer(QNAudioMusicMixerListener listener) {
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
