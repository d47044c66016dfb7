/*
 * Actions an ImageTask can request: decode, recycle, or none.
 */
package com.galmelix.zhang.gles20.decoder;

public enum ImageOption{
    decode,recycle, none
}
