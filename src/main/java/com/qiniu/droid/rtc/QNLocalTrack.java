package com.qiniu.droid.rtc;

/**
 * A track made on this device.
 */
public interface QNLocalTrack {
    /**
     * 销毁轨道
     */
    void destroy();
}
