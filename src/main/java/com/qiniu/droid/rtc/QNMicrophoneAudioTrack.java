package com.qiniu.droid.rtc;

/**
 * This is a local audio track backed by the microphone. It adds ear monitoring, playback volume
 * and explicit start and stop of recording.
 */
public interface QNMicrophoneAudioTrack extends QNLocalAudioTrack {
    /**
     * 设置是否开启本地耳返功能
     *
     * @param enable true: 开启耳返 false: 关闭耳返
     */
    void setEarMonitorEnabled(boolean enable);

    /**
     * 获取是否开启耳返功能
     *
     * @return 是否开启耳返功能
     */
    boolean isEarMonitorEnabled();

    /**
     * 设置麦克风事件监听器
     *
     * @param listener - QNMicrophoneEventListener
     */
    void setMicrophoneEventListener(QNMicrophoneEventListener listener);

    /**
     * 设置播放音量
     *
     * @param volume 音量大小
     */
    void setPlayingVolume(float volume);

    /**
     * 获取播放音量
     *
     * @return 音量大小
     */
    float getPlayingVolume();

    /**
     * 开始录音
     *
     * @return 是否开始成功
     */
    boolean startRecording();

    /**
     * 停止录音
     *
     * @return 是否停止成功
     */
    boolean stopRecording();
}
