package com.qiniu.droid.rtc;

/**
 * Without an encoder config, frames keep the screen's format.
 */
public class QNScreenVideoTrackConfig {
    private QNVideoEncoderConfig mVideoEncoderConfig;

    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * The config is held by reference and is read when the screen track is created.
     */
    public QNScreenVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig config) {
        mVideoEncoderConfig = config;
        return this;
    }
}
