package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.media.VideoTrackSource;

import org.britevel.CalledByNative;

/**
 * A local video track whose frames the app pushes itself.
 */
public class CustomVideoTrackImpl extends LocalTrackImpl implements QNCustomVideoTrack {
  /**
   * Final: each track owns one source, created with it and never replaced.
   */
  public final VideoTrackSource videoTrackSource = new VideoTrackSource();

  @CalledByNative
  public CustomVideoTrackImpl(long nativeTrack) {
    super(nativeTrack);
  }
}
