package com.qiniu.droid.rtc;

/**
 * Without an encoder config, frames keep the format they are pushed in.
 */
public class QNCustomVideoTrackConfig {
    /**
     * Null until set, and null is the case the class comment describes.
     */
    private QNVideoEncoderConfig mVideoEncoderConfig;

    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * Returns this for chaining. Passing null restores the unset state.
     */
    public QNCustomVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig config) {
        mVideoEncoderConfig = config;
        return this;
    }
}
