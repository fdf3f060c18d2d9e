/*
 * Mutable microphone-track settings: a QNAudioQuality and a communication-mode flag, with setters
 * that return this for chaining. Each config builds its own default quality object, and the flag
 * starts false as Java's field default.
 */
package com.qiniu.droid.rtc;

/**
 * Defaults: 48 kHz mono, communication mode off.
 */
public class QNMicrophoneAudioTrackConfig {
    private QNAudioQuality mAudioQuality = new QNAudioQuality(48000, 1);
    private boolean mCommunicationModeOn;

    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        return this;
    }

    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }

    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean on) {
        mCommunicationModeOn = on;
        return this;
    }
}
