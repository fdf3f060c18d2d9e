package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.core.RTCCore;

import org.britevel.SurfaceViewRenderer;

/**
 * A render view on a SurfaceView; it registers itself with the core, which releases it on deinit.
 */
public class QNSurfaceView extends SurfaceViewRenderer implements QNRenderView {
    public QNSurfaceView(Context context) {
        super(context);
        // The list is static, so views made before init also register, and deinit releases them.
        RTCCore.addRenderView(this);
    }

    public QNSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RTCCore.addRenderView(this);
    }
}
