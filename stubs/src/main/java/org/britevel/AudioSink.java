// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.nio.ByteBuffer;

/** Receives a remote audio track's decoded PCM, 16 bits a sample. */
public interface AudioSink {
    void onData(ByteBuffer data, int size, int sampleRate, int channels, int nbFrames);
}
