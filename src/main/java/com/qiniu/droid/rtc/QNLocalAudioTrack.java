/*
 * Operations shared by local audio tracks: gain, a level reading, a PCM frame listener, and adding
 * or removing QNAudioFilter instances, each of which returns a boolean result.
 */
package com.qiniu.droid.rtc;

public interface QNLocalAudioTrack extends QNLocalTrack {
    /**
     * 设置音量, 0 到 10
     */
    void setVolume(double volume);

    float getVolumeLevel();

    void setAudioFrameListener(QNAudioFrameListener listener);

    boolean addAudioFilter(QNAudioFilter audioFilter);

    boolean removeAudioFilter(QNAudioFilter audioFilter);
}
