package com.qiniu.droid.rtc;

/**
 * A track published by another user of the room.
 */
public interface QNRemoteTrack {
}
