/*
 * Opens the video sources of one transition and creates its frame objects. prepare builds a
 * VideoController for each non-empty input name, label and output name list and grabs the
 * requested index from each. createFrame returns a new TransitionFrame for the stored rectangle,
 * stamped with the transition duration as startTime. initPrograms stops whichever controllers
 * exist; the renderer calls it when a transition ends or playback stops.
 */
package com.galmelix.zhang.gles20.transition;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.decoder.VideoController;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class TransitionDecoder extends GLES20Decoder {

    private VideoController startDecoder;
    private VideoController endDecoder;
    private VideoController overlayDecoder;
    private Transation transation;
    private Rect rect;

    @Override
    public FrameContent decodeFrame(int id, int internalId, PlaybackContext context) {
        return createFrame(id, internalId, context);
    }

    public TransitionDecoder(Transation transation, Rect rect) {
        this.transation = transation;
        this.rect = rect;
    }

    /**
     * All three arguments are ignored, so the 10 and 0 passed by TransitionRenderer have no
     * effect.
     */
    public TransitionFrame createFrame(int id, int internalId, PlaybackContext context) {
        TransitionFrame frame = new TransitionFrame(rect);
        frame.startTime = transation.getDuration();
        return frame;
    }

    /**
     * The stops share one try block, so an exception from one stop skips the controllers after it.
     */
    @Override
    public void initPrograms() {
        try {
            if (endDecoder != null){
                endDecoder.stop();
            }
            if (startDecoder != null){
                startDecoder.stop();
            }
            if (overlayDecoder != null){
                overlayDecoder.stop();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean prepare(int frame) {
        if (CollectionUtil.isNotEmpty(transation.getInputName())){
            startDecoder = new VideoController(transation.getInputName());
        }
        if (CollectionUtil.isNotEmpty(transation.getLabel())){
            overlayDecoder = new VideoController(transation.getLabel());
        }
        if (CollectionUtil.isNotEmpty(transation.getOutputName())){
            endDecoder = new VideoController(transation.getOutputName());
        }
        // Grabs run in the order end, start, overlay. The first exception skips the rest and
        // returns false, while controllers already created stay assigned for initPrograms.
        try {
            if (endDecoder != null){
                endDecoder.grab(frame);
            }
            if (startDecoder != null){
                startDecoder.grab(frame);
            }
            if (overlayDecoder != null){
                overlayDecoder.grab(frame);
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

}
