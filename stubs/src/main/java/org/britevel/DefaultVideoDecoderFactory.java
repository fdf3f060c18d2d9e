// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

/** Hardware decoding choice; the stand-in decodes nothing, it only keeps the shared EGL context. */
public class DefaultVideoDecoderFactory {
    public final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
