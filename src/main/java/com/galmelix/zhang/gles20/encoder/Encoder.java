/*
 * Frame sink contract: call start, then writeFrame once per frame, then stop; any of these steps
 * may throw.
 */
package com.galmelix.zhang.gles20.encoder;

public interface Encoder {

    void start() throws Exception;

    void writeFrame(byte[] data) throws Exception;

    void stop() throws Exception;

}
