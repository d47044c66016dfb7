/*
 * Decoder for one rectangle-texture section. prepare starts a video controller for the section's
 * name when it is a valid path. decodeFrame builds FrameData from the holder's frame at the
 * requested index and position, and initPrograms stops the controller and recycles the section's
 * bitmap.
 */
package com.galmelix.zhang.gles20.videodecode;

import com.galmelix.zhang.gles20.bean.rect.RectTextureBean;
import com.galmelix.zhang.gles20.decoder.VideoController;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class VideoFrameDecoder extends GLES20Decoder {
    private FrameHolder frameSource;
    private RectTextureBean request;
    private VideoController videoController;
    private int frameIndex;

    public VideoFrameDecoder(FrameHolder source, RectTextureBean rectTextureBean) {
        frameSource = source;
        request = rectTextureBean;
        // Holds the section's frame count, not a position; buildFrame copies it into startTime.
        frameIndex = rectTextureBean.getFrameCount();
    }

    @Override
    public FrameContent decodeFrame(int frameIndex, int pos, PlaybackContext playbackContext) {
        return buildFrame(frameIndex, pos, playbackContext);
    }


    @Override
    public boolean prepare(int priority) {
        // An invalid name leaves videoController null, and prepare still returns true.
        if (CollectionUtil.isValidPath(request.getName())) {
            videoController = new VideoController(request.getName());
        }
        try {
            if (videoController != null) {
                // Zero or negative speed goes through grab, which queues speed 0.
                if (request.getSpeed() > 0) {
                    videoController.start(request.getSpeed(), priority);
                } else {
                    videoController.grab(priority);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public FrameData buildFrame(int frameIndex, int pos, PlaybackContext playbackContext) {
        FrameData d = new FrameData();
        // The field, not the frameIndex parameter, is copied, so every frame from this decoder
        // gets the same startTime.
        d.startTime = this.frameIndex;
        d.bitmap = frameSource.getFrame(frameIndex, pos);
        return d;
    }

    @Override
    public void initPrograms() {
        try {
            if (videoController != null) {
                videoController.stop();
            }
            if (request.getBitmap() != null) {
                request.getBitmap().recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
