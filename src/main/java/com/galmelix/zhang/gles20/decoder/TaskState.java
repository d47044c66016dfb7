/*
 * Cancellation flag seen by every task that points at this source.
 */
package com.galmelix.zhang.gles20.decoder;

public class TaskState {
    public boolean cancelled = false;
}
