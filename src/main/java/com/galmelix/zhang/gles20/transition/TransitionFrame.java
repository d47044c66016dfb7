/*
 * Holds one transition frame's texture coordinates. The start and end coordinates are computed by
 * the inherited computeTexCoords from the transition's input and output entries at a given index.
 * getRect returns the rectangle passed at construction.
 */
package com.galmelix.zhang.gles20.transition;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.transation.Transation;
import com.galmelix.zhang.gles20.parent.FrameContent;

public class TransitionFrame extends FrameContent {
    public float[] startCoords;
    public float[] endCoords;
    public Object tag;

    private Rect rect;


    public TransitionFrame(Rect rect) {
        this.rect = rect;
    }

    @Override
    protected Rect getRect() {
        return rect;
    }

    public void loadStartCoords(Transation transation, int id) {
        // id indexes the inputs list.
        startCoords = computeTexCoords(transation.getInputs().get(id));
    }

    public void loadEndCoords(Transation transation, int id) {
        endCoords = computeTexCoords(transation.getOutputs().get(id));
    }

}
