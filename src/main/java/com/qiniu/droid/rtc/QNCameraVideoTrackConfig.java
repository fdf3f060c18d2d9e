/*
 * Mutable camera-track settings holding only the facing; the setter returns this so calls chain,
 * as in new QNCameraVideoTrackConfig().setCameraFacing(BACK).
 */
package com.qiniu.droid.rtc;

/**
 * The front camera by default.
 */
public class QNCameraVideoTrackConfig {
    private QNCameraFacing mCameraFacing = QNCameraFacing.FRONT;

    public QNCameraFacing getCameraFacing() {
        return mCameraFacing;
    }

    public QNCameraVideoTrackConfig setCameraFacing(QNCameraFacing cameraFacing) {
        mCameraFacing = cameraFacing;
        return this;
    }
}
