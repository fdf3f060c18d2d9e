// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.nio.ByteBuffer;

/** A frame as NV21 bytes: the Y plane, then V and U interleaved. */
public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
        int ySize = width * height;
        i420.getDataY().put(data, 0, ySize);
        ByteBuffer u = i420.getDataU();
        ByteBuffer v = i420.getDataV();
        for (int i = ySize; i + 1 < data.length && u.hasRemaining(); i += 2) {
            v.put(data[i]);
            u.put(data[i + 1]);
        }
        return i420;
    }

    @Override
    public void retain() {
    }

    /**
     * The callback runs on every call here; WebRTC runs it only once the retain count reaches
     * zero.
     */
    @Override
    public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
