/*
 * Static entry point that returns a player built by PlayerFactory for the given Android context.
 */
package com.qiniu.droid.rtplayer;

import android.content.Context;

import com.qiniu.droid.rtplayer.player.PlayerFactory;

public abstract class QNRTPlayerFactory {
    /**
     * 创建播放器
     */
    public static QNRTPlayer createQNRTPlayer(Context context) {
        return PlayerFactory.createPlayer(context);
    }
}
