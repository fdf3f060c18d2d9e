package com.qiniu.droid.rtc;

/**
 * Events of a QNAudioMusicMixer.
 */
public interface QNAudioMusicMixerListener {
}
