// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addSink(VideoSink sink) {
        // A sink added twice is kept twice and gets each frame twice, unlike WebRTC.
        sinks.add(sink);
    }

    /** Hands a decoded frame to the sinks; returns false when the track is disabled. */
    boolean deliver(VideoFrame frame) {
        if (!enabled()) {
            return false;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
        return true;
    }
}
