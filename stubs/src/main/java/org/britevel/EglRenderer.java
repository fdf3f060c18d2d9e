// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

/**
 * What the two view renderers share: frames count only between init and release. No pixels are
 * drawn; the renderer keeps the last frame's size and how many frames it was given.
 */
public class EglRenderer implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents events;
    private int frameWidth;
    private int frameHeight;
    private long framesRendered;

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        events = rendererEvents;
        framesRendered = 0;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents listener;
        boolean first;
        boolean resized;
        synchronized (this) {
            if (eglContext == null) {
                return;
            }
            first = framesRendered++ == 0;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            listener = events;
        }
        if (listener != null) {
            if (first) {
                listener.onFirstFrameRendered();
            }
            if (resized) {
                listener.onFrameResolutionChanged(frameWidth, frameHeight, frame.getRotation());
            }
        }
    }

    public synchronized void release() {
        eglContext = null;
        events = null;
    }

    public synchronized EglBase.Context getEglContext() {
        return eglContext;
    }

    public synchronized int getFrameWidth() {
        return frameWidth;
    }

    public synchronized int getFrameHeight() {
        return frameHeight;
    }

    public synchronized long getFramesRendered() {
        return framesRendered;
    }
}
