package com.qiniu.droid.rtc.renderer.audio;

/**
 * The Bluetooth headset as BluetoothManager sees it; UNINITIALIZED until AudioEngine starts it.
 */
public enum BluetoothState {
    UNINITIALIZED,
    ERROR,
    HEADSET_UNAVAILABLE,
    HEADSET_AVAILABLE,
    /**
     * stopScoAudio leaves this state; updateDevice replaces it with a headset state.
     */
    SCO_DISCONNECTING,
    SCO_CONNECTING,
    SCO_CONNECTED
}
