/*
 * Immutable holder of one Reason value, fixed at construction and returned by getReason; Reason
 * lists the five causes.
 */
package com.qiniu.droid.rtc;

/**
 * Why a connection went to DISCONNECTED.
 */
public class QNConnectionDisconnectedInfo {
    public enum Reason {
        LEAVE,
        KICKED_OUT,
        ROOM_CLOSED,
        ROOM_FULL,
        ERROR
    }

    private final Reason mReason;

    public QNConnectionDisconnectedInfo(Reason reason) {
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }
}
