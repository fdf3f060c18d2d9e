package com.qiniu.droid.rtc;

/**
 * Something added to a local audio track's audio with addAudioFilter: the three mixers, or the
 * app's own filter.
 */
public interface QNAudioFilter {
}
