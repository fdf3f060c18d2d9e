package com.qiniu.droid.rtplayer;

/**
 * A video size in pixels, as reported with INFO_VIDEO_SIZE_CHANGE.
 */
public class QNSize {
    /**
     * Public and mutable; the player fills them with the rotated frame size.
     */
    public int width;
    public int height;

    public QNSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
