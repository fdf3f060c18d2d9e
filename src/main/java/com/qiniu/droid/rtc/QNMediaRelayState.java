package com.qiniu.droid.rtc;

/**
 * The state of a relay of this room's media to another room.
 */
public enum QNMediaRelayState {
    /**
     * Reported to the client listener through onMediaRelayStateChanged, together with the room
     * name.
     */
    SUCCESS,
    STOPPED
}
