/*
 * Plain enum of five constants with no fields or behavior.
 */
package com.galmelix.zhang.gles20.utils;

public enum TypeStop {
    prepareFail,
    pause, stop,complete,
    showFirstFrame
}
