package com.qiniu.droid.rtc;

/**
 * The volume of one user's audio.
 */
public class QNAudioVolumeInfo {
}
