package com.qiniu.droid.rtc;

/**
 * Events of a QNAudioEffectMixer.
 */
public interface QNAudioEffectMixerListener {
}
