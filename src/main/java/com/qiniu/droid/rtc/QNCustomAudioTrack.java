/*
 * Local audio track fed by the app, with QNLocalAudioTrack's volume, filter and frame methods.
 */
package com.qiniu.droid.rtc;

public interface QNCustomAudioTrack extends QNLocalAudioTrack {
}
