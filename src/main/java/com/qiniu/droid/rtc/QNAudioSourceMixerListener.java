package com.qiniu.droid.rtc;

/**
 * Events of a QNAudioSourceMixer.
 */
public interface QNAudioSourceMixerListener {
}
