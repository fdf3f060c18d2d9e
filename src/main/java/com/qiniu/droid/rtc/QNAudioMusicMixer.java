package com.qiniu.droid.rtc;

/**
 * Mixes a music file into a local audio track it is added to.
 */
public interface QNAudioMusicMixer extends QNAudioFilter {
}
