/*
 * A local video track captured from the screen. The native side constructs it, and its own source
 * holds the output format adapted for it.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.media.VideoTrackSource;

import org.britevel.CalledByNative;

/**
 * A local video track from the screen.
 */
public class ScreenVideoTrackImpl extends LocalTrackImpl implements QNScreenVideoTrack {
  public final VideoTrackSource videoTrackSource = new VideoTrackSource();

  /**
   * The native side calls this with the track handle that LocalTrackImpl keeps until destroy sets
   * it to 0.
   */
  @CalledByNative
  public ScreenVideoTrackImpl(long nativeTrack) {
    super(nativeTrack);
  }
}
