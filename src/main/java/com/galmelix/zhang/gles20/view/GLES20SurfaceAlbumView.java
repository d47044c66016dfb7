/*
 * GLSurfaceView whose renderer is a DualRenderer sized at RenderConst.sizeThumb; each public
 * method casts the shared renderer field to DualRenderer and forwards one call.
 */
package com.galmelix.zhang.gles20.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.galmelix.zhang.gles20.render3.DualRenderer;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.consts.RenderConst;

public class GLES20SurfaceAlbumView extends GLES20SurfaceView {
    public GLES20SurfaceAlbumView(Context context) {
        super(context);
    }

    public GLES20SurfaceAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Renderer getRender() {
        return new DualRenderer(context, this, 15);
    }

    /**
     * This size sets the aspect ratio fitToScreenWidth uses.
     */
    @Override
    public Rect getSize() {
        return RenderConst.sizeThumb;
    }

    public void start() {
        ((DualRenderer) renderer).resume();
    }

    public void stop() {
        ((DualRenderer) renderer).destroy();
    }

    public boolean isReady() {
        return ((DualRenderer) renderer).isRunning();
    }

    public boolean isDone() {
        return ((DualRenderer) renderer).isSourceReady();
    }

    /**
     * 在GL线程中设置内容
     */
    public void addItem(final SectionCallback callback, final SectionGroup sectionGroup,
                        final int pos) {
        // setContent runs through queueEvent on the GL thread, not the caller's thread; callback,
        // group and pos are captured as they are at call time.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                ((DualRenderer) renderer).setContent(callback, sectionGroup, pos);
            }
        });
    }

    /**
     * Only pauses the renderer; nothing is torn down here.
     */
    public void release() {
        ((DualRenderer) renderer).pause();
    }
}
