package com.qiniu.droid.rtc;

/**
 * Mixes sound effects into a local audio track it is added to.
 */
public interface QNAudioEffectMixer extends QNAudioFilter {
}
