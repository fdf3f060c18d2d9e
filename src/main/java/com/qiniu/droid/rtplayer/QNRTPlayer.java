/*
 * Declares the contract of the player that QNRTPlayerFactory returns: setup through initPlayer and
 * configurePlayer, output to a QNSurfaceView or QNTextureView, playback of a QNRTPlayerUrl, and
 * muting and volume control. Progress reaches an EventListener as STATE_* codes, INFO_* events and
 * QNError values. Snapshots come back through a callback that carries either a Bitmap or an error.
 */
package com.qiniu.droid.rtplayer;

import android.graphics.Bitmap;

import com.qiniu.droid.rtplayer.render.QNSurfaceView;
import com.qiniu.droid.rtplayer.render.QNTextureView;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface QNRTPlayer {
    int STATE_IDLE        = 0;
    int STATE_INIT        = 1;
    int STATE_READY       = 2;
    int STATE_PLAYING     = 3;
    int STATE_STOP        = 4;
    int STATE_ERROR       = 5;

    /**
     * Source-only marker saying an int holds one of the STATE_* values above.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerState {
    }

    int INFO_FIRST_VIDEO_DECODE     = 0;    // 第一帧视频解码成功
    int INFO_FIRST_AUDIO_DECODE     = 1;    // 第一帧音频解码成功
    int INFO_VIDEO_SIZE_CHANGE      = 2;    // 视频尺寸发生变化
    int INFO_AUDIO_TRACK_RECEIVED   = 3;    // 收到音频轨道
    int INFO_VIDEO_TRACK_RECEIVED   = 4;    // 收到视频轨道
    int INFO_STATS_UPDATE           = 5;    // 统计信息更新

    /**
     * Source-only marker saying an int holds one of the INFO_* values; the Object passed with it
     * in onPlayerInfo has no fixed type.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerInfo {
    }

    interface EventListener {
        // 播放器状态变化
        void onPlayerStateChanged(@PlayerState int newState);
        // 播放器信息回调。参考 @PlayerInfo
        void onPlayerInfo(@PlayerInfo int what, Object object);
        // 播放器错误回调。参考 QNError
        void onPlayerError(QNError error);
    }

    // SDK 初始化
    void initPlayer(QNRTPlayerSetting opt);
    void setEventListener(EventListener listener);

    void setSurfaceRenderWindow(QNSurfaceView renderWindow);
    void setTextureRenderWindow(QNTextureView renderWindow);

    void playUrl(QNRTPlayerUrl playerUrl);
    boolean isPlaying();
    boolean hasVideo();
    boolean hasAudio();
    int getPlayerState();

    void muteVideo(boolean mute);
    void muteAudio(boolean mute);
    // 设置音量
    void setVolume(float volume);
    float getVolume();

    /**
     * 截屏回调接口
     */
    interface QNTakeSnapshotCallback {
        /**
         * Receives a Bitmap on success, or a QNError describing why no image was taken.
         */
        void onTakeSnapshotResult(Bitmap bitmap, QNError error);
    }

    /**
     * 截屏
     */
    void takeSnapshot(QNTakeSnapshotCallback callback);

    /**
     * 设置 jitterbuffer 最小延时，单位：秒
     * 0 <= delay <= 1.0
     */
    void setJitterBufferMinimumDelay(double delay);

    void stopPlay();

    /**
     * Takes a key-value bag such as one keyed by CONF_PLAY_STAT or CONF_DEBUG_FILE; getConfigure
     * hands back the player's configuration object.
     */
    void configurePlayer(QNConfiguration conf);
    QNConfiguration getConfigure();

    void releasePlayer();
}
