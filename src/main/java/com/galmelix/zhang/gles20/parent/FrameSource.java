/*
 * Prepares and frees the inputs for one layer. initialize starts the shared decode thread, opens a
 * VideoController on the layer name and builds the style's background bitmap, which getFrame then
 * returns. release stops the decoder, recycles that bitmap and releases the decode thread.
 */
package com.galmelix.zhang.gles20.parent;

import android.graphics.Bitmap;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.decoder.DecodeThread;
import com.galmelix.zhang.gles20.decoder.VideoController;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.BitmapUtils;

/**
 * 帧来源
 */
public abstract class FrameSource<C extends FrameContent, Procedure extends SectionGroup<C, ? extends FrameItem<C>>> {
    private Procedure procedure;
    protected PlaybackContext renderTarget;

    private Bitmap frameBitmap;
    private VideoController frameDecoder;

    /**
     * Returns false without creating the decoder or bitmap when the decode thread does not start.
     * Otherwise it returns true even with no layer or style, or when grab fails, because that
     * exception is only printed.
     */
    public boolean initialize(Procedure procedure, PlaybackContext PlaybackContext) {
        this.procedure = procedure;
        this.renderTarget = PlaybackContext;

        if (DecodeThread.getInstance().startThread()) {
            if (procedure.getLayer() != null) {
                frameDecoder = new VideoController(procedure.getLayer().getName());
                try {
                    frameDecoder.grab(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (procedure.getLayer().getStyle() != null) {
                    BitmapUtils.INS.generateBitmap(procedure.getLayer().getStyle());
                    frameBitmap = procedure.getLayer().getStyle().getBackgroundImage();
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Both arguments are ignored: every call returns the bitmap cached by initialize, or null when
     * none was built.
     */
    public Bitmap getFrame(int frameIndex, int frameTime) {
        return frameBitmap;
    }


    /**
     * A failing stop is printed and swallowed, so the bitmap and the decode thread are still
     * released.
     */
    public void release() {
        if (frameDecoder != null) {
            try {
                frameDecoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        DecodeThread.getInstance().release();

    }
}
