package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Told by AudioEngine each time audio moves to another device.
 */
public interface AudioDeviceChangeListener {
    /**
     * Called only when the active device really changes, and never with NONE.
     */
    void onAudioDeviceChanged(QNAudioDevice device);
}
