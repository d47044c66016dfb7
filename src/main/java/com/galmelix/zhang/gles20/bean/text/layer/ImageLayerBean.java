/*
 * Image item for a MaskFrame scene: a label plus a bitmap and its file path, stored side by side.
 */
package com.galmelix.zhang.gles20.bean.text.layer;

import android.graphics.Bitmap;

import com.galmelix.zhang.gles20.mask.MaskFrame;
import com.galmelix.zhang.gles20.bean.text.TextSceneItem;

public class ImageLayerBean extends TextSceneItem<MaskFrame> {

    private String label;//标签信息

    private Bitmap bitmap2;//图片
    private String bitmap2Path;//图片路径

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Bitmap getBitmap2() {
        return bitmap2;
    }

    /**
     * Only the reference is stored; the bitmap and bitmap2Path are set independently, and nothing
     * here keeps them in step.
     */
    public void setBitmap2(Bitmap bitmap) {
        this.bitmap2 = bitmap;
    }

    public String getBitmap2Path() {
        return bitmap2Path;
    }

    public void setBitmap2Path(String bitmap2Path) {
        this.bitmap2Path = bitmap2Path;
    }
}
