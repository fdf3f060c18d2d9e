/*
 * Callback pair through which the player connection reports events and errors.
 */
package com.qiniu.droid.rtplayer.player;

import com.qiniu.droid.rtplayer.QNError;

public interface PlayerEventListener {

  void onPlayerEvent(PlayerEvent event);

  void onPlayerError(QNError error);
}
