/*
 * Immutable description of PCM audio: channel count, sample rate and bits per sample are set once
 * in the constructor and read through getters, and toString prints all three, e.g. [channels: 1,
 * sampleRate: 48000, bitsPerSample: 16].
 */
package com.qiniu.droid.rtc;

public class QNAudioFormat {
    private final int mChannels;
    private final int mSampleRate;
    private final int mBitsPerSample;

    public QNAudioFormat(int channels, int sampleRate, int bitsPerSample) {
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public String toString() {
        return "[channels: " + mChannels + ", sampleRate: " + mSampleRate + ", bitsPerSample: " + mBitsPerSample + "]";
    }
}
