/*
 * Fluent holder of player start-up options. Each setter returns this, so calls chain. The defaults
 * are INFO logging, hardware decoding and a zero jitter-buffer delay.
 */
package com.qiniu.droid.rtplayer;

import com.qiniu.droid.rtplayer.log.PlayerLog;

public class QNRTPlayerSetting {
    private QNLogLevel mLogLevel = QNLogLevel.INFO;
    private QNDecodeMode mDecodeMode = QNDecodeMode.HARDWARE;
    private double mJitterBufferMinimumDelay = 0.0;

    public QNDecodeMode getDecodeMode() {
        return mDecodeMode;
    }

    public QNRTPlayerSetting setDecodeMode(QNDecodeMode decodeMode) {
        mDecodeMode = decodeMode;
        return this;
    }

    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    public QNRTPlayerSetting setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
        return this;
    }

    public double getJitterBufferMinimumDelay() {
        return mJitterBufferMinimumDelay;
    }

    /**
     * 设置 jitterbuffer 最小延时，单位：秒
     * 0 <= delay <= 1.0
     *
     * @param delay 最小延时，单位秒
     */
    public QNRTPlayerSetting setJitterBufferMinimumDelay(double delay) {
        // Out-of-range values are not clamped but reset to zero: 1.5 and -0.2 both become 0.0,
        // while the bounds 0.0 and 1.0 pass unchanged and only the bad value logs a warning.
        if (delay < 0f || delay > 1.0f) {
            PlayerLog.logWarning("Invalid delay seconds: " + delay + ", fallback to 0s");
            delay = 0.0f;
        }

        mJitterBufferMinimumDelay = delay;
        return this;
    }
}
