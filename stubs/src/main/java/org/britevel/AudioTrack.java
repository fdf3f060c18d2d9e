// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    private final List<AudioSink> sinks = new CopyOnWriteArrayList<>();
    private volatile double volume = 1.0;

    public AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }

    /** The playout gain of this remote track, 0..10. */
    public void setVolume(double volume) {
        // Only stored here; deliver never scales the PCM, unlike WebRTC, which applies this gain.
        this.volume = volume;
    }

    public void addSink(AudioSink sink) {
        sinks.add(sink);
    }

    /** Hands 16-bit PCM to the sinks; returns false when the track is disabled. */
    boolean deliver(ByteBuffer data, int sampleRate, int channels, int frames) {
        if (!enabled()) {
            return false;
        }
        for (AudioSink sink : sinks) {
            data.rewind();
            sink.onData(data, data.capacity(), sampleRate, channels, frames);
        }
        return true;
    }
}
