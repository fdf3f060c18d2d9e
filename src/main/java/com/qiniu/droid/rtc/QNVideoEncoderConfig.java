package com.qiniu.droid.rtc;

/**
 * The size and frame rate that a video track is encoded at.
 */
public class QNVideoEncoderConfig {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;

    /**
     * Values go to adaptOutputFormat as given, for example width 1280, height 720 and 15 frames
     * per second.
     */
    public QNVideoEncoderConfig(int width, int height, int frameRate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameRate() {
        return mFrameRate;
    }
}
