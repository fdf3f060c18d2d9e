/*
 * Three aspect-ratio scaling choices for rendered video.
 */
package com.qiniu.droid.rtplayer;

public enum QNRenderMode {
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL,
    SCALE_ASPECT_BALANCED
}
