/*
 * Plain holder of video bitrate, frame rate and audio bitrate, with toString printing all three in
 * brackets.
 */
package com.qiniu.droid.rtplayer;

/**
 * 统计信息
 */
public class QNRTPlayerStats {
    // 视频码率
    public int videoBitrate;
    // 帧率
    public int frameRate;
    // 音频码率
    public int audioBitrate;

    @Override
    public String toString() {
        return "[videoBitrate:" + videoBitrate + ", frameRate: " + frameRate + ", audioBitrate: " + audioBitrate + "]";
    }
}
