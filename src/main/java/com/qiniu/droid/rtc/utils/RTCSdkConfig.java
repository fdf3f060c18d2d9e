/*
 * The values are plain fields that are only read back through the getters, and each setter returns
 * this so calls can be chained.
 */
package com.qiniu.droid.rtc.utils;

/**
 * Audio settings of the SDK, given to RTCCore.initAudio. Setters return this for chaining; the
 * defaults leave each choice to the device (Invalid).
 */
public class RTCSdkConfig {
    /**
     * Invalid is the first constant of each of the three enums and is the value the fields start
     * with.
     */
    public enum AudioAECMode { Invalid, Aec, Aecm }

    public enum AudioRecordSampleRate { Invalid, SampleRate16k, SampleRate48k }

    public enum AudioRecordChannel { Invalid, Mono, Stereo }

    /**
     * There is no setter for this config: getAudioSoftAECConfig returns the same final instance
     * each time, so callers change its flag in place.
     */
    public static class AudioSoftAECConfig {
        public boolean enableRtcDenoise;
    }

    private AudioAECMode audioAECMode = AudioAECMode.Invalid;
    /**
     * Defaults to false, and only setAudioAEC changes it.
     */
    private boolean audioAECHardware;
    private AudioRecordSampleRate audioRecordSampleRate = AudioRecordSampleRate.Invalid;
    private AudioRecordChannel audioRecordChannel = AudioRecordChannel.Invalid;
    /**
     * Final and created here, so the returned config is never null.
     */
    private final AudioSoftAECConfig audioSoftAECConfig = new AudioSoftAECConfig();
    /**
     * False until setUseLowLatencyOutput is called.
     */
    private boolean useLowLatencyOutput;

    public AudioAECMode getAudioAECMode() {
        return audioAECMode;
    }

    public boolean isAudioAECHardware() {
        return audioAECHardware;
    }

    /**
     * Mode and hardware flag are always written together, so a call meant only to change the mode
     * also overwrites the hardware choice.
     */
    public RTCSdkConfig setAudioAEC(AudioAECMode mode, boolean hardware) {
        audioAECMode = mode;
        audioAECHardware = hardware;
        return this;
    }

    public AudioRecordSampleRate getAudioRecordSampleRate() {
        return audioRecordSampleRate;
    }

    public RTCSdkConfig setAudioRecordSampleRate(AudioRecordSampleRate sampleRate) {
        audioRecordSampleRate = sampleRate;
        return this;
    }

    public AudioRecordChannel getAudioRecordChannel() {
        return audioRecordChannel;
    }

    public RTCSdkConfig setAudioRecordChannel(AudioRecordChannel channel) {
        audioRecordChannel = channel;
        return this;
    }

    public AudioSoftAECConfig getAudioSoftAECConfig() {
        return audioSoftAECConfig;
    }

    public boolean isUseLowLatencyOutput() {
        return useLowLatencyOutput;
    }

    public RTCSdkConfig setUseLowLatencyOutput(boolean useLowLatencyOutput) {
        this.useLowLatencyOutput = useLowLatencyOutput;
        return this;
    }
}
