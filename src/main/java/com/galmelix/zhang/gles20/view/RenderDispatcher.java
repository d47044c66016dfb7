/*
 * Drives a SectionRenderer through its surface callbacks and encode call with a VideoEncoder,
 * without creating a GL context of its own.
 */
package com.galmelix.zhang.gles20.view;

import android.content.Context;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.ClipInfo;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.section.SectionBean;
import com.galmelix.zhang.gles20.encoder.VideoEncoder;
import com.galmelix.zhang.gles20.callback.DecodeCallback;
import com.galmelix.zhang.gles20.parent.state.PlaybackRenderer;
import com.galmelix.zhang.gles20.render.SectionRenderer;

import javax.microedition.khronos.opengles.GL10;

public class RenderDispatcher {
    private Context context;
    private GL10 gl;
    private PlaybackRenderer renderer;
    private Rect size;

    public RenderDispatcher(Context context, Rect size) {
        this.context = context;
        this.size = size;
        initGl(context, size);
    }

    private void initGl(Context context, Rect size) {
        // gl stays null, so the renderer callbacks receive a null GL10.
        gl = null;
    }

    /**
     * 渲染
     */
    public void render(SectionGroup<?, ?> sectionGroup, int pos, ClipInfo info,
                       DecodeCallback callback) {
        // Only SectionBean groups are handled; any other type does nothing and leaves renderer
        // unchanged.
        if (sectionGroup instanceof SectionBean) {
            renderer = new SectionRenderer(context, null, 15);
            ((SectionRenderer) renderer).paused = true;
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, size.width(), size.height());
            // Frames go to a VideoEncoder built from the clip info.
            VideoEncoder encoder = new VideoEncoder(info);
            renderer.encode(sectionGroup, pos, encoder, callback);
        }
    }

    /**
     * After the first call renderer is null, so a second call only runs reset.
     */
    public void release() {
        if (renderer != null) {
            renderer.waitForStop();
            renderer = null;
        }
        reset();
    }

    public void reset() {

    }
}
