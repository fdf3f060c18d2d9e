package com.qiniu.droid.rtc;

/**
 * Settings of a track whose audio the app pushes itself.
 */
public class QNCustomAudioTrackConfig {
}
