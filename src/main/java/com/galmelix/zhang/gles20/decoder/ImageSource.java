/*
 * Pairs a CropParams with its decode scale; its cancelled flag drops pending tasks sharing this
 * source.
 */
package com.galmelix.zhang.gles20.decoder;

import com.galmelix.zhang.gles20.bean.CropParams;

public class ImageSource extends TaskState {
    public CropParams bean;
    public Double scale;

    public ImageSource(CropParams bean, Double scale) {
        this.bean = bean;
        this.scale = scale;
    }
}
