/*
 * Connection states passed to onConnectionStateChanged, from DISCONNECTED through RECONNECTED.
 */
package com.qiniu.droid.rtc;

public enum QNConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED
}
