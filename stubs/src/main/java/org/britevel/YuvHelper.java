// Stand-in for the forked WebRTC engine (org.britevel): no codec, no network; see README "Stand-ins".
package org.britevel;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * Copies the three I420 planes, row by row past their strides, into dst from its start. Only
     * rotation 0 is asked for: the planes are not turned.
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth,
                                  int srcHeight, int rotationMode) {
        // rotationMode is ignored here, unlike WebRTC's YuvHelper, which rotates by it.
        ByteBuffer out = dst.duplicate();
        out.clear();
        int chromaWidth = (srcWidth + 1) / 2;
        int chromaHeight = (srcHeight + 1) / 2;
        copyPlane(srcY, srcStrideY, srcWidth, srcHeight, out);
        copyPlane(srcU, srcStrideU, chromaWidth, chromaHeight, out);
        copyPlane(srcV, srcStrideV, chromaWidth, chromaHeight, out);
    }

    private static void copyPlane(ByteBuffer src, int stride, int width, int height, ByteBuffer out) {
        ByteBuffer in = src.duplicate();
        for (int row = 0; row < height; row++) {
            in.limit(row * stride + width).position(row * stride);
            out.put(in);
            in.limit(in.capacity());
        }
    }
}
