/*
 * Defines the event kinds and payload objects that the SDK passes to
 * QNRTCNative.reportPlatformEvent. Each payload is a small holder whose fields are set in a
 * constructor or field initializer and read back by native code through getters marked
 * @CalledByNative. PlatformEventType names the kind of event, and callers pair it with the
 * matching payload class. Base and platform info are gathered from device and build properties
 * when the object is created, while the other payloads carry values supplied by the caller.
 */
package com.qiniu.droid.rtc.qos;

import android.os.Build;

import com.qiniu.droid.rtc.core.RTCCore;
import com.qiniu.droid.rtc.utils.DeviceInfo;

import org.britevel.CalledByNative;
import org.britevel.NetworkMonitorAutoDetect;

public class PlatformEvent {
  /**
   * Kinds of platform event; a caller passes one to QNRTCNative.reportPlatformEvent together with
   * the matching payload, for example APIFired with an EventAPIFired.
   */
  public enum PlatformEventType {
    BaseInfo,
    PlatInfo,
    DeviceChanged,
    NetworkType,
    SDKError,
    APIFired,
    VideoProcessingTime,
    AudioModeChanged,
  }

  /**
   * Payload for a device change; the constructor stores any int as deviceType, and nothing checks
   * it against CAMERA or MICROPHONE.
   */
  public static class EventDeviceChanged {
    // 摄像头
    public static final int CAMERA = 0;
    // 麦克风
    public static final int MICROPHONE = 1;

    int deviceType;
    String description;

    /**
     * Marked as called from native code, which reads the fields through these getters, so renaming
     * them or changing their signatures would break the native lookup.
     */
    @CalledByNative("EventDeviceChanged")
    int getDeviceType() {
      return deviceType;
    }

    @CalledByNative("EventDeviceChanged")
    String getDescription() {
      return description;
    }

    public EventDeviceChanged(int deviceType, String description) {
      this.deviceType = deviceType;
      this.description = description;
    }
  }

  // Platform Event
  public static class EventBaseInfo {
    @CalledByNative("EventBaseInfo")
    public String getAppVersion() {
      return appVersion;
    }

    @CalledByNative("EventBaseInfo")
    public String getBundleId() {
      return bundleId;
    }

    @CalledByNative("EventBaseInfo")
    public String getDeviceId() {
      return deviceId;
    }

    @CalledByNative("EventBaseInfo")
    public String getDeviceModel() {
      return deviceModel;
    }

    @CalledByNative("EventBaseInfo")
    public String getOsPlatform() {
      return osPlatform;
    }

    @CalledByNative("EventBaseInfo")
    public String getOsVersion() {
      return osVersion;
    }

    @CalledByNative("EventBaseInfo")
    public String getSdkVersion() {
      return sdkVersion;
    }

    @CalledByNative("EventBaseInfo")
    public String getComponentsVersion() {
      return componentsVersion;
    }

    /**
     * Field initializers run each time an instance is built, so every EventBaseInfo queries
     * DeviceInfo with RTCCore's context at construction, and that context must be available by
     * then.
     */
    String appVersion = DeviceInfo.getAppVersion(RTCCore.getContext());
    String bundleId = DeviceInfo.getBundleId(RTCCore.getContext());
    String deviceId = DeviceInfo.getDeviceId(RTCCore.getContext());
    String deviceModel = DeviceInfo.getDeviceModel();
    String osPlatform = "Android";
    String osVersion = DeviceInfo.getOsVersion();
    String sdkVersion = "5.2.7";
    String componentsVersion = "WebRTC-17ace87381c5;QNDroidRTC-237390a";
  }

  /**
   * Device description read from android.os.Build when the object is built; getDevModel returns
   * Build.BRAND and getDevName returns Build.MODEL.
   */
  public static class EventPlatformInfoForConfig {
    @CalledByNative("EventPlatformInfoForConfig")
    public String getDevPlatform() {
      return devPlatform;
    }

    @CalledByNative("EventPlatformInfoForConfig")
    public String getDevOS() {
      return devOs;
    }

    @CalledByNative("EventPlatformInfoForConfig")
    public String getDevModel() {
      return devModel;
    }

    @CalledByNative("EventPlatformInfoForConfig")
    public String getDevName() {
      return devName;
    }

    String devPlatform = "Android";
    String devOs = Build.VERSION.RELEASE;
    String devModel = Build.BRAND;
    String devName = Build.MODEL;
  }

  /**
   * Error payload; the code and message are stored as given and handed to native code unchanged.
   */
  public static class EventSDKError {
    int errorCode;
    String errorMsg;

    @CalledByNative("EventSDKError")
    int getErrorCode() {
      return errorCode;
    }

    @CalledByNative("EventSDKError")
    String getErrorMessage() {
      return errorMsg;
    }

    public EventSDKError(int errorCode, String errorMsg) {
      this.errorCode = errorCode;
      this.errorMsg = errorMsg;
    }
  }

  /**
   * Network payload built from a connection type: networkType holds the code from
   * connectionType2QoS and networkName the enum constant name.
   */
  public static class EventNetworkType {
    int networkType;
    String networkName;

    @CalledByNative("EventNetworkType")
    int getNetworkType() {
      return networkType;
    }

    @CalledByNative("EventNetworkType")
    String getNetworkName() {
      return networkName;
    }

    /**
     * Maps a connection type to an int code: ethernet 3, Wi-Fi 2, 5G or 4G 1, and 3G, 2G or
     * unknown cellular 0, while null and every other type give -1; for example CONNECTION_WIFI
     * gives 2.
     */
    static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType connectionType) {
      if (connectionType == null) {
        return -1;
      }

      if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
        return 3;
      }

      if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
        return 2;
      }

      if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G)
          || connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
        return 1;
      }

      if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G)
          || connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G)
          || connectionType.equals(
          NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
        return 0;
      }

      return -1;
    }

    public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType connectionType) {
      this.networkType = connectionType2QoS(connectionType);
      // A null type gives networkType -1 and the name "NONE"; a non-null type gives its constant
      // name, for example "CONNECTION_WIFI" with code 2.
      this.networkName =
          (connectionType == null) ? "NONE" : connectionType.name();
    }
  }

  /**
   * Records which public API was called, with an optional parameters string (callers such as
   * setVolume pass JSON text) and a reportOnce flag that is passed through to native code.
   */
  public static class EventAPIFired {
    public enum API {
      StopCapture,
      SwitchCamera,
      TurnLightOn,
      TurnLightOff,
      SetManualFocus,
      SetExposureCompensation,
      GetMaxExposureCompensation,
      GetMinExposureCompensation,
      SetZoom,
      GetSupportZooms,
      SetMirror,
      SetPreviewEnabled,
      SetBeauty,
      PushImage,
      SetWaterMark,
      SetCameraEventListener,
      Play,
      SetVideoFrameListener,
      PushVideoFrame,
      RequestPermission,
      IsScreenCaptureSupported,
      CheckActivityResult,
      CreateAudioMixer,
      SetMicrophoneEventListener,
      SetVolume,
      GetVolumeLevel,
      SetAudioFrameListener,
      PushAudioFrame,
      AudioMixerStart,
      AudioMixerStop,
      AudioMixerResume,
      AudioMixerPause,
      AudioMixerGetDuration,
      AudioMixerGetCurrentPosition,
      AudioMixerSeekTo,
      AudioMixerSetMixingVolume,
      AudioMixerSetPlayingVolume,
      SetAudioRouteToSpeakerphone,
      SetAudioScene,
      SetSpeakerphoneMuted,
      SetLogFileEnabled,
      SetLogFileMaxCount
    }

    String name;
    String parameters;
    boolean reportOnce;

    @CalledByNative("EventAPIFired")
    String getAPIName() {
      return this.name;
    }

    @CalledByNative("EventAPIFired")
    String getParameters() {
      return this.parameters;
    }

    @CalledByNative("EventAPIFired")
    boolean isReportOnce() {
      return reportOnce;
    }

    /**
     * All constructors chain to the four-argument form, where parameters defaults to null and
     * reportOnce to false; APIName must be non-null because its name() is taken.
     */
    public EventAPIFired(API APIName) {
      this(APIName, null);
    }

    public EventAPIFired(API APIName, String parameters) {
      this(APIName, parameters, false);
    }

    public EventAPIFired(API APIName, boolean reportOnce) {
      this(APIName, null, reportOnce);
    }

    public EventAPIFired(API APIName, String parameters, boolean reportOnce) {
      this.name = APIName.name();
      this.parameters = parameters;
      this.reportOnce = reportOnce;
    }
  }

  /**
   * Audio mode payload holding the audio scene together with the communicationModeOn, needSoftAec
   * and needSoftNs flags, all stored as given.
   */
  public static class EventAudioModeChanged {
    com.qiniu.droid.rtc.QNAudioScene audioScene;
    boolean communicationModeOn;
    boolean needSoftAec;
    boolean needSoftNs;

    @CalledByNative("EventAudioModeChanged")
    public com.qiniu.droid.rtc.QNAudioScene getAudioScene() {
      return audioScene;
    }

    @CalledByNative("EventAudioModeChanged")
    public boolean isCommunicationModeOn() {
      return communicationModeOn;
    }

    @CalledByNative("EventAudioModeChanged")
    public boolean isNeedSoftAec() {
      return needSoftAec;
    }

    @CalledByNative("EventAudioModeChanged")
    public boolean isNeedSoftNs() {
      return needSoftNs;
    }

    public EventAudioModeChanged(com.qiniu.droid.rtc.QNAudioScene audioScene, boolean isCommunicationModeOn, boolean needSoftAec, boolean needSoftNs) {
      this.audioScene = audioScene;
      this.communicationModeOn = isCommunicationModeOn;
      this.needSoftAec = needSoftAec;
      this.needSoftNs = needSoftNs;
    }
  }
}
