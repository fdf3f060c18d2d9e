// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.nio.ByteBuffer;

/** An I420 frame in one heap buffer: the Y plane, then U and V at half width and height. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
    }

    /**
     * WebRTC's allocate takes direct native memory that release frees; this uses one heap buffer,
     * which the garbage collector frees.
     */
    public static JavaI420Buffer allocate(int width, int height) {
        int ySize = width * height;
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        ByteBuffer all = ByteBuffer.allocate(ySize + 2 * chromaSize);
        all.position(0).limit(ySize);
        ByteBuffer y = all.slice();
        all.position(ySize).limit(ySize + chromaSize);
        ByteBuffer u = all.slice();
        all.position(ySize + chromaSize).limit(ySize + 2 * chromaSize);
        ByteBuffer v = all.slice();
        return new JavaI420Buffer(width, height, y, u, v);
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
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
    }

    /**
     * WebRTC counts references here and frees the buffer at zero; in this stub retain and release
     * do nothing.
     */
    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}
