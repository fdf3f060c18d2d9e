package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFilter;

import org.britevel.CalledByNative;

/**
 * Wraps an app's filter for the native track, which sets the handle it knows the filter by.
 */
public class RTCAudioFilter {
    public final QNAudioFilter audioFilter;
    /**
     * 0 until native code calls setNativeHandle. removeAudioFilter passes this value back to drop
     * the filter.
     */
    public long nativeHandle;

    public RTCAudioFilter(QNAudioFilter audioFilter) {
        this.audioFilter = audioFilter;
    }

    @CalledByNative
    public void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }
}
