/*
 * GLSurfaceView driven by a VideoDecodeSession, with control methods that cast the renderer and
 * forward one call each.
 */
package com.galmelix.zhang.gles20.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.galmelix.zhang.gles20.videodecode.VideoDecodeSession;

public class GLES20SurfaceShootView extends GLES20SurfaceView {
    public GLES20SurfaceShootView(Context context) {
        super(context);
    }

    public GLES20SurfaceShootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Renderer getRender() {
        return new VideoDecodeSession(context, this, 15);
    }

    public void start() {
        ((VideoDecodeSession) renderer).pause();
    }

    public void stop() {
        ((VideoDecodeSession) renderer).start();
    }

    public boolean isReady() {
        return ((VideoDecodeSession) renderer).isPlaying();
    }

    public boolean isDone() {
        return ((VideoDecodeSession) renderer).isPaused();
    }

    /**
     * Returns null, so calling the base class's fitToScreenWidth on this view throws a
     * NullPointerException.
     */
    @Override
    public Rect getSize() {
        return null;
    }
}
