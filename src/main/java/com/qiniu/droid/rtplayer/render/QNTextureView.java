/*
 * Adds nothing to the TextureView renderer; its two constructors let it be built in code or
 * inflated from layout XML.
 */
package com.qiniu.droid.rtplayer.render;

import android.content.Context;
import android.util.AttributeSet;

import org.britevel.TextureViewRenderer;

/**
 * The player's render window on a TextureView.
 */
public class QNTextureView extends TextureViewRenderer {
    public QNTextureView(Context context) {
        super(context);
    }

    public QNTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
