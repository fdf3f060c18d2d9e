/*
 * Local track type for screen video; only destroy comes from QNLocalTrack.
 */
package com.qiniu.droid.rtc;

public interface QNScreenVideoTrack extends QNLocalTrack {
}
