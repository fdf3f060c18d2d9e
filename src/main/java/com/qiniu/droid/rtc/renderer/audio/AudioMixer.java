package com.qiniu.droid.rtc.renderer.audio;

/**
 * The mixer of the engine's playback, known to the native side by its handle.
 */
public class AudioMixer {
    /**
     * Both fields are final, so a mixer stays tied to one native handle and one engine.
     */
    public final long nativeHandle;
    public final AudioEngine audioEngine;

    public AudioMixer(long nativeHandle, AudioEngine audioEngine) {
        this.nativeHandle = nativeHandle;
        this.audioEngine = audioEngine;
    }
}
