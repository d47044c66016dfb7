/*
 * Actions a VideoTask can carry: start, grab, stop, restart, or none.
 */
package com.galmelix.zhang.gles20.decoder;

public enum VideoOption{
    start,grab,stop,restart, none
}
