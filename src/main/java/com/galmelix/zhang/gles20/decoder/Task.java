/*
 * Base queue entry; priority must be 10, 5 or 1 to be accepted.
 */
package com.galmelix.zhang.gles20.decoder;

public class Task {
    public int priority;
}
