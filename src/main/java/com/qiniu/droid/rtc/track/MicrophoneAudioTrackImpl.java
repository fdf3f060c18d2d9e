/*
 * Microphone track that routes capture volume, the microphone event listener and recording start
 * and stop through the AudioEngine, and ear monitoring and playing volume through native calls on
 * the track handle. It also receives engine record-state callbacks and mirrors them, as
 * startRecording and stopRecording do, into the native recording state. Volume and listener
 * changes are reported as APIFired platform events, with small volume changes left unreported.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioEngine;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.json.JSONObject;
import org.britevel.CalledByNative;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNMicrophoneAudioTrack,
    AudioEngine.AudioRecordStateListener {
  /**
   * -1 means no volume has been reported yet, so the first accepted setVolume is reported.
   */
  private double lastVolume = -1;

  /**
   * Built from native code, which passes the native track handle.
   */
  @CalledByNative
  public MicrophoneAudioTrackImpl(long nativeTrack) {
    super(nativeTrack);
  }

  @Override
  public void setVolume(double volume) {
    // Accepts 0 to 10 inclusive; anything outside is logged and ignored.
    if (volume < 0 || volume > 10) {
      Logger.warn("Not support parameter");
      return;
    }

    // The engine gets every accepted value; only the report below is thinned.
    if (audioEngine != null) {
      audioEngine.setVolume(volume);
    }

    //对于较小变动不进行上报
    if (lastVolume == -1 || Math.abs(volume - lastVolume) >= 0.25) {
      // Reported only when the change from the last reported value is at least 0.25: from 1.0,
      // setting 1.2 is not reported and lastVolume stays 1.0, then 1.3 is reported.
      JSONObject jsonObject = new JSONObject();
      JsonUtils.put(jsonObject, "local_id", getLocalTrackId());
      JsonUtils.put(jsonObject, "volume", volume);
      QNRTCNative.reportPlatformEvent(
          PlatformEvent.PlatformEventType.APIFired,
          new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume, jsonObject.toString()));
      lastVolume = volume;
    }
  }

  @Override
  public synchronized void setEarMonitorEnabled(boolean enabled) {
    if (isTrackValid()) {
      nativeSetEarMonitorEnabled(getNativeTrack(), enabled);
    }
  }

  @Override
  public synchronized boolean isEarMonitorEnabled() {
    if (isTrackValid()) {
      return nativeIsEarMonitorEnabled(getNativeTrack());
    }
    return false;
  }

  @Override
  public void setMicrophoneEventListener(QNMicrophoneEventListener microphoneEventListener) {
    if (audioEngine != null) {
      audioEngine.setMicrophoneAudioEventListener(microphoneEventListener);
    }

    JSONObject jsonObject = new JSONObject();
    JsonUtils.put(jsonObject, "valid_listener", microphoneEventListener != null);
    QNRTCNative.reportPlatformEvent(
        PlatformEvent.PlatformEventType.APIFired,
        new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener, jsonObject.toString()));
  }

  @Override
  public synchronized void setPlayingVolume(float playingVolume) {
    if (isTrackValid()) {
      nativeSetPlayingVolume(getNativeTrack(), playingVolume);
    }
  }

  @Override
  public synchronized float getPlayingVolume() {
    if (isTrackValid()) {
      return nativeGetPlayingVolume(getNativeTrack());
    }
    return 0.f;
  }

  @Override
  public boolean startRecording() {
    boolean result = false;
    // Native recording state is updated only when the engine reports success on a valid track;
    // with no engine the result is false.
    if (audioEngine != null) {
      result = audioEngine.startRecording();
    }
    if (result && isTrackValid()) {
      nativeUpdateRecordingState(getNativeTrack(), true);
    }
    return result;
  }

  @Override
  public boolean stopRecording() {
    boolean result = false;
    if (audioEngine != null) {
      result = audioEngine.stopRecording();
    }
    if (result && isTrackValid()) {
      nativeUpdateRecordingState(getNativeTrack(), false);
    }
    return result;
  }

  @Override
  public synchronized void destroy() {
    // Stops the engine before LocalAudioTrackImpl.destroy unregisters the frame listener and
    // releases the track.
    if (audioEngine != null) {
      audioEngine.stop();
    }
    super.destroy();
  }

  @Override
  public final void onAudioRecordStateChanged(AudioEngine.AudioRecordState audioRecordState) {
    // Engine callback; any state other than STARTED is passed to native code as not recording.
    Logger.info("onAudioRecordStateChanged : " + audioRecordState.name());
    if (isTrackValid()) {
      nativeUpdateRecordingState(getNativeTrack(), audioRecordState == AudioEngine.AudioRecordState.STARTED);
    }
  }

  private static native void nativeSetEarMonitorEnabled(long track, boolean enabled);

  private static native boolean nativeIsEarMonitorEnabled(long track);

  private static native void nativeSetPlayingVolume(long track, float playingVolume);

  private static native float nativeGetPlayingVolume(long track);

  private static native void nativeUpdateRecordingState(long track, boolean isRecording);
}
