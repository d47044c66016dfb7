/*
 * Frame content holding a decoded bitmap and start time; getRect returns null.
 */
package com.galmelix.zhang.gles20.videodecode;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.parent.FrameContent;

public class FrameData extends FrameContent {

    @Override
    protected Rect getRect() {
        return null;
    }
}
