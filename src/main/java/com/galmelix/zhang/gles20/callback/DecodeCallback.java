/*
 * Receives decoded frames as byte buffers with their sizes, plus finish and error signals.
 */
package com.galmelix.zhang.gles20.callback;

import java.nio.ByteBuffer;

public interface DecodeCallback {
    void onFinish();

    void onError(Exception e);

    void onFrame(ByteBuffer src, int width, int height, int decodedSize, int originSize);
}
