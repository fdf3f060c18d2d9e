/*
 * Remote track type for another user's audio, with no members of its own.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteAudioTrack extends QNRemoteTrack {
}
