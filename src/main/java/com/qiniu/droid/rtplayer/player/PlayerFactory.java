/*
 * Static entry point that builds a new RTPlayerImpl for the given Android context on every call.
 */
package com.qiniu.droid.rtplayer.player;

import android.content.Context;

import com.qiniu.droid.rtplayer.QNRTPlayer;
import com.qiniu.droid.rtplayer.QNRTPlayerFactory;

public class PlayerFactory extends QNRTPlayerFactory {

  public static QNRTPlayer createPlayer(Context context) {
    return new RTPlayerImpl(context);
  }
}
