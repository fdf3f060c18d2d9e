/*
 * Which camera a camera track uses; QNCameraVideoTrackConfig defaults to FRONT.
 */
package com.qiniu.droid.rtc;

public enum QNCameraFacing {
    BACK,
    FRONT
}
