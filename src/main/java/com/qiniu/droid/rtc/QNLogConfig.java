package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtplayer.QNLogLevel;

/**
 * The SDK's log level: INFO by default; null turns the WebRTC debug output off.
 */
public class QNLogConfig {
    private QNLogLevel mLogLevel = QNLogLevel.INFO;

    public QNLogConfig(Context context) {
    }

    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * Returns this for chaining. RTCCore maps the level to a WebRTC severity by its ordinal.
     */
    public QNLogConfig setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
        return this;
    }
}
