/*
 * Local track type for camera video; it adds nothing beyond QNLocalTrack's destroy.
 */
package com.qiniu.droid.rtc;

public interface QNCameraVideoTrack extends QNLocalTrack {
}
