package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.RTCCore;
import com.qiniu.droid.rtc.utils.Logger;

/**
 * Base for local tracks: holds the native track, which is 0 once the track is destroyed.
 */
public class LocalTrackImpl implements QNLocalTrack {
  /**
   * 0 means destroyed. Set at construction and cleared only by destroy.
   */
  private long nativeTrack;

  public LocalTrackImpl(long nativeTrack) {
    this.nativeTrack = nativeTrack;
  }

  protected boolean isTrackValid() {
    return nativeTrack != 0;
  }

  protected void warnInvalidTrack() {
    Logger.warn("Invalid track " + this + "; it is destroyed");
  }

  protected long getNativeTrack() {
    return nativeTrack;
  }

  /**
   * The native track handle identifies the local track.
   */
  public String getLocalTrackId() {
    return Long.toString(nativeTrack);
  }

  @Override
  public void destroy() {
    // Runs even on an invalid track, so a second destroy still only removes it from RTCCore.
    RTCCore.removeLocalTrack(this);
    if (isTrackValid()) {
      QNRTCNative.destroyNativeTrack(nativeTrack);
      nativeTrack = 0;
    }
  }
}
