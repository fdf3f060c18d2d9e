package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomAudioTrack;

import org.britevel.CalledByNative;

/**
 * A local audio track whose audio the app pushes itself.
 */
public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {
  /**
   * Made by native code, which passes the handle of its track.
   */
  @CalledByNative
  public CustomAudioTrackImpl(long nativeTrack) {
    super(nativeTrack);
  }
}
