package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.core.RTCCore;

import org.britevel.TextureViewRenderer;

/**
 * A render view on a TextureView; it registers itself with the core, which releases it on deinit.
 */
public class QNTextureView extends TextureViewRenderer implements QNRenderView {
    public QNTextureView(Context context) {
        super(context);
        // The static list accepts views at any time, including before init. deinit releases them
        // and clears the list.
        RTCCore.addRenderView(this);
    }

    public QNTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RTCCore.addRenderView(this);
    }
}
