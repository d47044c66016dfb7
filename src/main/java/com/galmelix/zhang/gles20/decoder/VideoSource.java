/*
 * Video source whose inherited cancelled flag makes the decode thread drop its tasks.
 */
package com.galmelix.zhang.gles20.decoder;

public class VideoSource extends TaskState {

}
