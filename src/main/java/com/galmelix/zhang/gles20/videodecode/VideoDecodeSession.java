/*
 * Plays a section group by rendering each current rectangle-texture section through a
 * FrameRenderer built on first use. isValid must run before createDecoder, since it installs the
 * FrameHolder that createDecoder casts shared.listener to. startPlayback draws the current section
 * from the shared playback state and waits on glFinish.
 */
package com.galmelix.zhang.gles20.videodecode;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.bean.rect.RectLayerBean;
import com.galmelix.zhang.gles20.bean.rect.RectTextureBean;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.parent.state.PlaybackRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.TypeStop;

public class VideoDecodeSession extends PlaybackRenderer {

    private FrameRenderer renderer;

    /**
     * Created on first use, so a session that never renders generates no textures.
     */
    private FrameRenderer getRenderer() {
        if (renderer == null) {
            renderer = new FrameRenderer(this.context, shared.viewport);
        }
        return renderer;
    }

    public VideoDecodeSession(Context context, GLSurfaceView glSurface, int TYPE) {
        super(context, glSurface, TYPE);
    }

    @Override
    public GLES20Decoder createDecoder(FrameItem section) {
        return new VideoFrameDecoder((FrameHolder) shared.listener, (RectTextureBean) section);
    }

    @Override
    public void startPlayback() throws GLESException {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        getRenderer().renderFrame(
                (RectLayerBean) shared.procedure,
                (RectTextureBean) shared.currentSection,
                shared.encoding,
                shared.frameOffset
        );
        getRenderer().drawFrame();
        GLES20.glFinish();
    }

    @Override
    public boolean isValid(SectionGroup group) {
        // Each call replaces the previous holder with a fresh one before initializing it.
        shared.listener = new FrameHolder();
        return shared.listener.initialize(group, shared);
    }

    @Override
    public void stop(TypeStop reason) {
        super.stop(reason);
        // The renderer exists only if a frame was rendered, hence the null check.
        if (renderer != null) {
            renderer.initPictureProgram();
        }
    }
}
