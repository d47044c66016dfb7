/*
 * Encoder whose start, writeFrame and stop do nothing, so frames are dropped; the ClipInfo passed
 * in is only kept.
 */
package com.galmelix.zhang.gles20.encoder;

import com.galmelix.zhang.gles20.bean.ClipInfo;

public class NullEncoder implements Encoder {

    private ClipInfo config;

    public NullEncoder(ClipInfo config){
        this.config = config;
    }

    @Override
    public void start() throws Exception {

    }

    @Override
    public void writeFrame(byte[] data) throws Exception {

    }

    @Override
    public void stop() throws Exception {

    }
}
