// Stand-in for the camera device behind camera tracks: it opens no camera, it only keeps whether
// it is capturing and from which camera, and tells its listener when capture starts.
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.util.Log;

import com.qiniu.droid.rtc.QNCameraFacing;

public class VideoCapturer {
    public interface CaptureListener {
        void onCaptureStarted(QNCameraFacing facing);
    }

    private final Context context;
    private CaptureListener listener;
    private volatile boolean capturing;
    private volatile QNCameraFacing facing;

    public VideoCapturer(Context context) {
        this.context = context;
    }

    public void setCaptureListener(CaptureListener listener) {
        this.listener = listener;
    }

    public void startCapture(QNCameraFacing cameraFacing) {
        facing = cameraFacing;
        capturing = true;
        Log.i("VideoCapturer", "capturing from the " + cameraFacing + " camera");
        if (listener != null) {
            listener.onCaptureStarted(cameraFacing);
        }
    }

    public void stopCapture() {
        capturing = false;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public QNCameraFacing getCameraFacing() {
        return facing;
    }
}
