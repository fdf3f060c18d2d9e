package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.core.QNRTCNative;

/**
 * A client of the room, backed by a native client; made and destroyed through QNInnerClassUtil.
 */
public class QNRTCClient {
    /**
     * Package-visible so QNInnerClassUtil can zero it after destroying the native client.
     */
    long mNativeHandle;

    QNRTCClient(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    /**
     * 离开房间; the listener then sees the connection disconnected.
     */
    public void leave() {
        QNRTCNative.leaveNativeClient(mNativeHandle);
    }
}
