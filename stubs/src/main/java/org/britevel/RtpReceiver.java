// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

public class RtpReceiver {
    private final String id;
    private final MediaStreamTrack track;
    private volatile double jitterBufferMinimumDelay;

    public RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** Seconds that the jitter buffer holds at least. */
    public void setJitterBufferMinimumDelay(double delaySeconds) {
        jitterBufferMinimumDelay = delaySeconds;
    }

    public double getJitterBufferMinimumDelay() {
        return jitterBufferMinimumDelay;
    }
}
