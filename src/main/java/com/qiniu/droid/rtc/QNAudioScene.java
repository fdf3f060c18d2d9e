package com.qiniu.droid.rtc;

/**
 * DEFAULT uses communication mode and echo cancelling only while recording and playing at once;
 * VOICE_CHAT always does; SOUND_EQUALIZE never enters communication mode.
 */
public enum QNAudioScene {
    DEFAULT,
    VOICE_CHAT,
    /**
     * This scene keeps the normal audio mode even while recording and playing.
     */
    SOUND_EQUALIZE
}
