package com.qiniu.droid.rtc.model;

/**
 * Where audio is routed.
 */
public enum QNAudioDevice {
    SPEAKER_PHONE,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH,
    /**
     * Never a selectable route; AudioEngine uses it only to mean no device is active yet.
     */
    NONE
}
