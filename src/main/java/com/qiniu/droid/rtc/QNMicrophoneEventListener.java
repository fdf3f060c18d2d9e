/*
 * Single-method callback for microphone errors, so a lambda can implement it.
 */
package com.qiniu.droid.rtc;

public interface QNMicrophoneEventListener {
    /**
     * 麦克风错误: 23006 初始化失败, 23007 开始或录制失败
     */
    void onError(int errorCode, String errorMessage);
}
