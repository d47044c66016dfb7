/*
 * Frame source for a text layer. After the base initialization succeeds, it pre-crops every square
 * photo among the layer's sections. When the layer has a text value, it opens that value with a
 * non-looping, muted VideoController and grabs at 10. release stops that controller after the base
 * release.
 */
package com.galmelix.zhang.gles20.mask;

import com.galmelix.zhang.gles20.bean.CropParams;
import com.galmelix.zhang.gles20.bean.text.layer.ImageLayerBean;
import com.galmelix.zhang.gles20.bean.text.layer.TextLayerBean;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.decoder.VideoController;
import com.galmelix.zhang.gles20.parent.FrameSource;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class MaskLoader extends FrameSource<MaskFrame, TextLayerBean> {

    /**
     * Stays null when the layer's text is empty, and release checks for that.
     */
    private VideoController decoder;


    @Override
    public boolean initialize(TextLayerBean item, PlaybackContext context) {

        if (super.initialize(item, context)) {
            preloadPhotos(item);
            if (CollectionUtil.isNotEmpty(item.getText())) {
                decoder = new VideoController(item.getText());
                decoder.setLooping(false);
                decoder.setMuted(true);
                try {
                    // A failing grab is printed and ignored, so initialize still returns true.
                    decoder.grab(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
        return false;
    }

    private void preloadPhotos(TextLayerBean item) {
        for (ImageLayerBean section : item.getSections()) {
            // Preloading stops as soon as the render target is flagged aborted, and the remaining
            // sections are skipped.
            if (renderTarget.aborted) {
                break;
            }
            CropParams CropParams = section.getCropParams();
            if (CropParams != null && CropParams.getCropType() == RenderConst.CROP_TYPE.squre) {
                BitmapUtils.INS.preparePhoto(CropParams, RenderConst.sizeSquare);
            }
        }
    }


    @Override
    public void release() {
        super.release();

        if (decoder != null) {
            try {

                decoder.stop();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

}
