package com.qiniu.droid.rtc;

/**
 * Settings for RTCCore.init. Setters return this for chaining. Defaults: DEFAULT audio scene,
 * speakerphone as the default route, the native libraries from the app.
 */
public class QNRTCSetting {
    /**
     * Reaches native init and the audio engine through the setting given to RTCCore.init.
     */
    private QNAudioScene mAudioScene = QNAudioScene.DEFAULT;
    private boolean mDefaultAudioRouteToSpeakerphone = true;
    /**
     * Null keeps the native loader's own directory, because RTCCore.init copies it only when it is
     * set.
     */
    private String mCustomSharedLibraryDir;

    public QNAudioScene getAudioScene() {
        return mAudioScene;
    }

    public QNRTCSetting setAudioScene(QNAudioScene audioScene) {
        mAudioScene = audioScene;
        return this;
    }

    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean toSpeakerphone) {
        mDefaultAudioRouteToSpeakerphone = toSpeakerphone;
        return this;
    }

    public String getCustomSharedLibraryDir() {
        return mCustomSharedLibraryDir;
    }

    public QNRTCSetting setCustomSharedLibraryDir(String dir) {
        mCustomSharedLibraryDir = dir;
        return this;
    }
}
