/*
 * Local video track fed by the app; only destroy comes from QNLocalTrack.
 */
package com.qiniu.droid.rtc;

public interface QNCustomVideoTrack extends QNLocalTrack {
}
