// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

/** Data channels are never opened by the stand-in. */
public class DataChannel {
}
