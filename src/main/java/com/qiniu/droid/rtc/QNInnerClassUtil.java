package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.core.QNRTCNative;

/**
 * Lets the core make and destroy clients, whose constructor is not public.
 */
public class QNInnerClassUtil {
    public static QNRTCClient innerCreateRTCClient(long nativeHandle) {
        return new QNRTCClient(nativeHandle);
    }

    /**
     * Zeroing the handle after destroying the native client means later calls on the client pass
     * 0, not the freed handle.
     */
    public static void innerDestroyClient(QNRTCClient client) {
        QNRTCNative.destroyNativeClient(client.mNativeHandle);
        client.mNativeHandle = 0;
    }
}
