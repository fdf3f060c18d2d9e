/*
 * Converts a decoded video buffer into NV21 bytes and then into an Android Bitmap; the player uses
 * it for snapshots. toNv21 first gets planar I420 data, copies it through YuvHelper into one
 * packed buffer, and then interleaves the chroma into NV21 order. The result is copied into a byte
 * array that the instance keeps and wraps in a new NV21Buffer. toBitmap takes those bytes and a
 * size, compresses them to a JPEG and decodes that JPEG into a Bitmap.
 */
package com.qiniu.droid.rtplayer.log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.britevel.NV21Buffer;
import org.britevel.VideoFrame;
import org.britevel.YuvHelper;

/**
 * Reuses its buffers and output array across calls, so one instance must not convert two
 * frames at once.
 */
public class YuvFrameConverter {
  /**
   * Heap buffer that holds the packed I420 copy; interleaveChroma needs its backing array.
   */
  private ByteBuffer rotatedBuffer;
  /**
   * Heap buffer that receives the interleaved NV21 data.
   */
  private ByteBuffer nv21Buffer;
  /**
   * Array handed out inside each returned NV21Buffer; the next call overwrites it.
   */
  private byte[] nv21Bytes;

  public YuvFrameConverter() {
  }

  // Converts planar I420 data into NV21 by copying the Y plane and interleaving V/U samples.
  private static void interleaveChroma(byte[] input, byte[] target, int frameWidth, int frameHeight) {
    int ySize, uSize;
    if (target == null) {
      target = new byte[input.length];
    }
    // For 640x480 the Y plane is 307200 bytes and each chroma plane is 76800. The V plane starts
    // at 384000, and the pairs are written from index 307200 as V0, U0, V1, U1 and so on.
    ySize = frameWidth * frameHeight;
    uSize = ySize / 4;
    int uSrcPos = ySize;
    int uEndPos = ySize + uSize;
    System.arraycopy(input, 0, target, 0, uSrcPos);

    int vSrcPos = uEndPos;
    int vDestPos = uSrcPos;
    while (uSrcPos < uEndPos) {
      target[vDestPos++] = input[vSrcPos++];
      target[vDestPos++] = input[uSrcPos++];
    }
  }

  public NV21Buffer toNv21(VideoFrame.Buffer buffer) {
    // An NV21 input is returned as it is, without a copy.
    if (buffer instanceof NV21Buffer) {
      return (NV21Buffer) buffer;
    }
    VideoFrame.I420Buffer i420Buffer;
    boolean toRelease = false;
    if (buffer instanceof VideoFrame.I420Buffer) {
      i420Buffer = (VideoFrame.I420Buffer) buffer;
    } else {
      // toI420 creates a new buffer that this method owns, so it is released after the copy. An
      // I420 buffer passed in by the caller is never released here.
      i420Buffer = buffer.toI420();
      toRelease = true;
    }

    // One full Y plane plus two quarter-size chroma planes; 640x480 gives 460800 bytes.
    int frameSize = buffer.getWidth() * buffer.getHeight() * 3 / 2;

    if (rotatedBuffer == null || rotatedBuffer.capacity() <= frameSize) {
      rotatedBuffer = ByteBuffer.allocate(frameSize);
    }
    // Rotation 0 only repacks the three strided planes into rotatedBuffer, back to back as Y, U,
    // V, which is the layout interleaveChroma reads.
    YuvHelper.I420Rotate(i420Buffer.getDataY(), i420Buffer.getStrideY(), i420Buffer.getDataU(), i420Buffer.getStrideU(),
            i420Buffer.getDataV(), i420Buffer.getStrideV(), rotatedBuffer, i420Buffer.getWidth(), i420Buffer.getHeight(), 0);
    if (toRelease) {
      i420Buffer.release();
    }
    rotatedBuffer.rewind();
    if (nv21Buffer == null || nv21Buffer.capacity() <= frameSize) {
      nv21Buffer = ByteBuffer.allocate(frameSize);
    }
    interleaveChroma(rotatedBuffer.array(), nv21Buffer.array(), buffer.getWidth(), buffer.getHeight());
    nv21Buffer.rewind();
    if(nv21Bytes == null || nv21Bytes.length != frameSize){
      nv21Bytes = new byte[frameSize];
    }
    // Position and limit bound the copy to exactly frameSize bytes, the length of nv21Bytes.
    nv21Buffer.position(0);
    nv21Buffer.limit(nv21Bytes.length);
    nv21Buffer.get(nv21Bytes);
    // The release callback is null, so releasing the returned buffer frees nothing held here.
    return new NV21Buffer(nv21Bytes, buffer.getWidth(), buffer.getHeight(), null);
  }

  public Bitmap toBitmap(byte[] data, int width, int height) {
    YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // YuvImage only offers JPEG output, so the frame goes through a quality-100 JPEG and is
    // decoded back into a Bitmap.
    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
    byte[] bytes = out.toByteArray();
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }
}
