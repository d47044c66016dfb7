/*
 * GLSurfaceView backed by a SectionRenderer at RenderConst.sizeLandscape; content is queued onto
 * the GL thread through prepare, and the other public methods cast the renderer and forward one
 * call each.
 */
package com.galmelix.zhang.gles20.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.render.SectionRenderer;

public class GLES20SurfaceFilmView extends GLES20SurfaceView {
    public GLES20SurfaceFilmView(Context context) {
        super(context);
    }

    public GLES20SurfaceFilmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Renderer getRender() {
        return new SectionRenderer(context, this, 15);
    }

    /**
     * This size sets the aspect ratio fitToScreenWidth uses.
     */
    @Override
    public Rect getSize() {
        return RenderConst.sizeLandscape;
    }

    /**
     * 在GL线程中准备渲染内容
     */
    public void addItem(final SectionCallback callback, final SectionGroup sectionGroup,
                        final int pos, final int GL_FILTER) {
        // prepare runs on the GL thread with both boolean flags false and the caller's filter
        // value passed through unchanged.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                ((SectionRenderer) renderer).prepare(
                        callback, sectionGroup, pos, false, false, GL_FILTER);
            }
        });
    }

    public void release() {
        ((SectionRenderer) renderer).waitForStop();
    }

    public void start() {
        ((SectionRenderer) renderer).pause();
    }

    public void stop() {
        ((SectionRenderer) renderer).start();
    }

    public boolean isReady() {
        return ((SectionRenderer) renderer).isPlaying();
    }

    public boolean isDone() {
        return ((SectionRenderer) renderer).isPaused();
    }
}
