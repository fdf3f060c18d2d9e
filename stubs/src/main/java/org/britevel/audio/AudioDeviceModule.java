// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel.audio;

public interface AudioDeviceModule {
    void release();
}
