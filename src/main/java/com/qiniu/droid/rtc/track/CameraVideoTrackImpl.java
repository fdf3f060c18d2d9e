package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.core.VideoCapturer;
import com.qiniu.droid.rtc.media.VideoTrackSource;
import com.qiniu.droid.rtc.utils.Logger;

import org.britevel.CalledByNative;

/**
 * A local video track from the camera; its source carries the capturer and the camera facing.
 */
public class CameraVideoTrackImpl extends LocalTrackImpl implements QNCameraVideoTrack {
  public VideoCapturer capturer;
  public QNCameraVideoTrackConfig videoTrackConfig;
  public final VideoTrackSource videoTrackSource = new VideoTrackSource();

  @CalledByNative
  public CameraVideoTrackImpl(long nativeTrack) {
    super(nativeTrack);
  }

  /**
   * Starts the source's capturer with the source's camera facing.
   */
  public void startCapture() {
    // Without a capturer on the source, this only warns; nothing is thrown.
    if (videoTrackSource.capturer == null) {
      Logger.warn("No capturer to start");
      return;
    }
    videoTrackSource.capturer.startCapture(videoTrackSource.cameraFacing);
  }

  @Override
  public void destroy() {
    // Capture stops before the base class destroys the native track and zeroes its handle.
    if (capturer != null) {
      capturer.stopCapture();
    }
    super.destroy();
  }
}
