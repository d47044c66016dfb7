/*
 * Decode-thread task applying an ImageOption to a shared ImageSource.
 */
package com.galmelix.zhang.gles20.decoder;

public class ImageTask extends Task {
    public ImageOption option;
    public final ImageSource source;

    public ImageTask(ImageSource source) {
        this.source = source;
    }
}
