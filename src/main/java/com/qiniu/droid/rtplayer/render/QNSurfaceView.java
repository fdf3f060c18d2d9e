/*
 * Adds nothing to the SurfaceView renderer; its two constructors let it be built in code or
 * inflated from layout XML.
 */
package com.qiniu.droid.rtplayer.render;

import android.content.Context;
import android.util.AttributeSet;

import org.britevel.SurfaceViewRenderer;

/**
 * The player's render window on a SurfaceView.
 */
public class QNSurfaceView extends SurfaceViewRenderer {
    public QNSurfaceView(Context context) {
        super(context);
    }

    public QNSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
