package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * Receives PCM frames: size is in bytes.
 */
public interface QNAudioFrameListener {
    /**
     * The format of each frame comes as separate parameters, not as a QNAudioFormat.
     */
    void onAudioFrameAvailable(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels);
}
