// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
