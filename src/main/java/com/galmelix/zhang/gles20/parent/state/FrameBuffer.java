/*
 * Holds the RGBA readback buffer with the encoder and error callback used while encoding;
 * PlayingState.encodeFrame fills the buffer and PlaybackRenderer.encode passes it to the callback.
 */
package com.galmelix.zhang.gles20.parent.state;

import android.graphics.Rect;

import com.galmelix.zhang.gles20.callback.DecodeCallback;
import com.galmelix.zhang.gles20.encoder.Encoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FrameBuffer {

    public ByteBuffer buffer;

    public Encoder encoder;

    public DecodeCallback listener;

    /**
     * Allocates once at 4 bytes per pixel for the viewport seen first, e.g. 720x1280 gives
     * 3,686,400 bytes, and keeps that size afterwards; clear() resets position and limit so each
     * glReadPixels writes from the start.
     */
    public ByteBuffer acquireBuffer(Rect viewport) {
        if (buffer == null) {
            buffer = ByteBuffer.allocate(viewport.width() * viewport.height() * 4);
            ((Buffer) buffer).position(0);
        }
        ((Buffer) buffer).clear();
        return buffer;
    }

}
