/*
 * Implements a local audio track on top of the native track handle kept by LocalTrackImpl. Filters
 * and mixers are attached to or detached from the native track, with plain QNAudioFilter objects
 * wrapped in RTCAudioFilter and remembered so they can be found again on removal. One audio frame
 * listener at a time is registered on the AudioEngine and removed on destroy. Listener changes are
 * reported to QNRTCNative as APIFired platform events. setVolume does nothing at this level.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFilter;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioEngine;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioFilter;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {
  /**
   * Wrappers for plain QNAudioFilter objects that native code accepted; mixers are not kept here,
   * and the list is guarded by the synchronized add and remove methods.
   */
  private final List<RTCAudioFilter> audioFilters = new ArrayList<>();
  /**
   * Assigned from outside this class; setAudioFrameListener expects it to be set, while destroy
   * accepts null.
   */
  public AudioEngine audioEngine;
  private QNAudioFrameListener audioFrameListener;

  public LocalAudioTrackImpl(long nativeTrack) {
    super(nativeTrack);
  }

  @Override
  public void setVolume(double volume) {
    // LocalAudioTrack not support volume
  }

  @Override
  public float getVolumeLevel() {
    // An invalid track logs a warning and reports level 0 instead of calling native code.
    if (!isTrackValid()) {
      warnInvalidTrack();
      return 0;
    }

    return nativeGetVolume(getNativeTrack());
  }

  @Override
  public void setAudioFrameListener(QNAudioFrameListener listener) {
    JSONObject jsonObject = new JSONObject();
    JsonUtils.put(jsonObject, "valid_listener", listener != null);
    // The call is reported before the listener changes, with valid_listener telling whether a
    // non-null listener was passed.
    QNRTCNative.reportPlatformEvent(
        PlatformEvent.PlatformEventType.APIFired,
        new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, jsonObject.toString()));

    // Null unregisters the current listener; otherwise the old one is removed first, so the engine
    // holds at most one listener from this track, e.g. setting A then B leaves only B registered.
    if (listener == null) {
      audioEngine.removeFrameListener(audioFrameListener);
      audioFrameListener = null;
      return;
    }
    if (audioFrameListener != null) {
      audioEngine.removeFrameListener(audioFrameListener);
    }
    audioFrameListener = listener;
    audioEngine.addFrameListener(audioFrameListener);
  }

  @Override
  public synchronized boolean addAudioFilter(QNAudioFilter audioFilter) {
    if (!isTrackValid()) {
      return false;
    }

    // Mixers carry their own native handle and are attached directly without being tracked; a
    // mixer whose handle is missing falls through to false.
    if (audioFilter instanceof RTCAudioMusicMixer) {
      if (((RTCAudioMusicMixer) audioFilter).hasNativeHandle()) {
        return nativeAddAudioMusicMixer(getNativeTrack(), ((RTCAudioMusicMixer) audioFilter).nativeHandle);
      }
    } else if (audioFilter instanceof RTCAudioEffectMixer) {
      if (((RTCAudioEffectMixer) audioFilter).hasNativeHandle()) {
        return nativeAddAudioEffectMixer(getNativeTrack(), ((RTCAudioEffectMixer) audioFilter).nativeHandle);
      }
    } else if (audioFilter instanceof RTCAudioSourceMixer) {
      if (((RTCAudioSourceMixer) audioFilter).hasNativeHandle()) {
        return nativeAddAudioSourceMixer(getNativeTrack(), ((RTCAudioSourceMixer) audioFilter).nativeHandle);
      }
    } else {
      // Any other filter is wrapped, and the wrapper is kept only if native code accepts it, so
      // audioFilters mirrors what is attached.
      final RTCAudioFilter rtcAudioFilter = new RTCAudioFilter(audioFilter);
      if (nativeAddAudioFilter(getNativeTrack(), rtcAudioFilter)) {
        audioFilters.add(rtcAudioFilter);
        return true;
      }
    }

    return false;
  }

  @Override
  public synchronized boolean removeAudioFilter(QNAudioFilter audioFilter) {
    if (!isTrackValid()) {
      return false;
    }

    if (audioFilter instanceof RTCAudioMusicMixer) {
      if (((RTCAudioMusicMixer) audioFilter).hasNativeHandle()) {
        return nativeRemoveAudioMusicMixer(getNativeTrack(), ((RTCAudioMusicMixer) audioFilter).nativeHandle);
      }
    } else if (audioFilter instanceof RTCAudioEffectMixer) {
      if (((RTCAudioEffectMixer) audioFilter).hasNativeHandle()) {
        return nativeRemoveAudioEffectMixer(getNativeTrack(), ((RTCAudioEffectMixer) audioFilter).nativeHandle);
      }
    } else if (audioFilter instanceof RTCAudioSourceMixer) {
      if (((RTCAudioSourceMixer) audioFilter).hasNativeHandle()) {
        return nativeRemoveAudioSourceMixer(getNativeTrack(), ((RTCAudioSourceMixer) audioFilter).nativeHandle);
      }
    } else {
      // Looks up the wrapper by reference identity, not equals, and takes the first match, so a
      // filter added twice needs two removals.
      RTCAudioFilter targetFilter = null;
      for (RTCAudioFilter rtcAudioFilter : audioFilters) {
        if (rtcAudioFilter.audioFilter == audioFilter) {
          targetFilter = rtcAudioFilter;
          break;
        }
      }

      if (targetFilter == null) {
        Logger.warn("No target QNAudioFilter found!");
      } else {
        // The wrapper stays in the list if native removal fails, so a later remove can retry.
        if (nativeRemoveAudioFilter(getNativeTrack(), targetFilter.nativeHandle)) {
          audioFilters.remove(targetFilter);
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void destroy() {
    // Unregisters the frame listener before the base class tears the track down.
    if (audioEngine != null && audioFrameListener != null) {
      audioEngine.removeFrameListener(audioFrameListener);
      audioFrameListener = null;
    }
    super.destroy();
  }

  private static native boolean nativeAddAudioFilter(long track, RTCAudioFilter audioFilter);

  private static native boolean nativeRemoveAudioFilter(long track, long audioFilter);

  private static native boolean nativeAddAudioMusicMixer(long track, long audioMusicMixer);

  private static native boolean nativeRemoveAudioMusicMixer(long track, long audioMusicMixer);

  private static native boolean nativeAddAudioEffectMixer(long track, long audioEffectMixer);

  private static native boolean nativeRemoveAudioEffectMixer(long track, long audioEffectMixer);

  private static native boolean nativeAddAudioSourceMixer(long track, long audioSourceMixer);

  private static native boolean nativeRemoveAudioSourceMixer(long track, long audioSourceMixer);

  private static native float nativeGetVolume(long track);
}
