/*
 * Remote track type for another user's video, with no members of its own.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteVideoTrack extends QNRemoteTrack {
}
