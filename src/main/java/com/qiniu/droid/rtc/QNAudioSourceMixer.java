package com.qiniu.droid.rtc;

/**
 * Mixes pushed audio sources into a local audio track it is added to.
 */
public interface QNAudioSourceMixer extends QNAudioFilter {
}
