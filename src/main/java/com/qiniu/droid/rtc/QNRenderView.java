package com.qiniu.droid.rtc;

/**
 * A view that video tracks render into.
 */
public interface QNRenderView {
}
