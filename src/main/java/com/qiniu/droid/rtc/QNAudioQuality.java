package com.qiniu.droid.rtc;

/**
 * The sample rate and channel count that the microphone records at.
 */
public class QNAudioQuality {
    private final int mSampleRate;
    private final int mChannelCount;

    /**
     * Both values are stored as given. Nothing checks the rate or the count.
     */
    public QNAudioQuality(int sampleRate, int channelCount) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }
}
