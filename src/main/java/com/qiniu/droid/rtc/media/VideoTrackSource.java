package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.core.VideoCapturer;

/**
 * Where a local video track's frames come from, and the format they are sent in: an adapted
 * output format of 0 keeps the source's own.
 */
public class VideoTrackSource {
    public QNCameraFacing cameraFacing;
    public VideoCapturer capturer;
    /**
     * All three stay 0, the value that keeps the source's own format, until adaptOutputFormat is
     * called.
     */
    private int outputWidth;
    private int outputHeight;
    private int outputFrameRate;

    /**
     * Values are stored as given, with no range checks.
     */
    public void adaptOutputFormat(int width, int height, int frameRate) {
        outputWidth = width;
        outputHeight = height;
        outputFrameRate = frameRate;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputFrameRate() {
        return outputFrameRate;
    }
}
