// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private volatile boolean enabled = true;

    protected MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    /** A disabled remote track hands nothing to its sinks. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        // Always true here; WebRTC returns what the native track reports.
        return true;
    }

    public void dispose() {
        enabled = false;
    }
}
