/*
 * Loads and later releases the bitmaps one image section needs for mask playback. prepare fills
 * the section bean with what the renderer will read from it: a 1x1 black background for blank
 * sections, the cropped or decoded photo, the text style bitmap and the second bitmap loaded from
 * its path. decodeFrame hands back a new MaskFrame on each call. initPrograms recycles those same
 * bitmaps, so it can only run once drawing from them is over.
 */
package com.galmelix.zhang.gles20.mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galmelix.zhang.gles20.bean.text.layer.ImageLayerBean;
import com.galmelix.zhang.gles20.consts.RenderConst;
import com.galmelix.zhang.gles20.parent.FrameContent;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.parent.state.PlaybackContext;
import com.galmelix.zhang.gles20.utils.BitmapUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;

public class BitmapDecoder extends GLES20Decoder {

    private ImageLayerBean frame;
    private MaskLoader loader;
    /**
     * Holds the section's frame count, read once in the constructor; createContent copies it into
     * the startTime of each MaskFrame.
     */
    private int layerType;

    @Override
    public FrameContent decodeFrame(int last, int offset, PlaybackContext context) {
        return createContent(last, offset, context);
    }


    public BitmapDecoder(MaskLoader imageLoader, final ImageLayerBean frame) {
        this.loader = imageLoader;
        this.frame = frame;
        this.layerType = frame.getFrameCount();
    }

    @Override
    public boolean prepare(int instance) {

        // A blank section gets one opaque black pixel as its background, so drawSection has a
        // bitmap to fade in.
        if (this.frame.isBlank()) {
            int[] colors = new int[1];
            colors[0] = Color.BLACK;
            Bitmap bitmap = Bitmap.createBitmap(colors, 1, 1, Bitmap.Config.ARGB_8888);
            this.frame.setBackground(bitmap);
        }

        if (this.frame.getCropParams() != null) {
            Bitmap bitmap = null;
            // Square crops are cut to sizeSquare at scale 1.0. Any other crop type loads the whole
            // file, and BitmapFactory returns null when it cannot decode it.
            if (this.frame.getCropParams().getCropType() == RenderConst.CROP_TYPE.squre) {
                bitmap = BitmapUtils.INS.crop(frame.getCropParams(), RenderConst.sizeSquare, 1.0f);
            } else {
                bitmap = BitmapFactory.decodeFile(frame.getCropParams().getPath());
            }
            frame.getCropParams().setBitmap(bitmap);
        }
        if (frame.getTextStyle() != null) {
            BitmapUtils.INS.generateBitmap(frame.getTextStyle());
        }
        if (CollectionUtil.isNotEmpty(frame.getBitmap2Path())) {
            Bitmap bitmap = BitmapFactory.decodeFile(frame.getBitmap2Path());
            frame.setBitmap2(bitmap);
        }


        // Returns true even when a decode produced null.
        return true;
    }

    /**
     * None of the three arguments is read, and every call builds a new MaskFrame.
     */
    public MaskFrame createContent(int last, int offset, PlaybackContext context) {
        final MaskFrame output = new MaskFrame();
        output.startTime = layerType;


        return output;
    }

    @Override
    public void initPrograms() {

        // Each bitmap is recycled only if it is present. An exception is printed, and the bitmaps
        // after it are not recycled.
        try {
            if (frame.getCropParams() != null && frame.getCropParams().getBitmap() != null) {
                frame.getCropParams().getBitmap().recycle();

            }
            if (frame.getBitmap2() != null) {
                frame.getBitmap2().recycle();
            }
            if (frame.getTextStyle() != null && frame.getTextStyle().getBackgroundImage() != null) {
                frame.getTextStyle().getBackgroundImage().recycle();
            }

            if (frame.getBackground() != null) {
                frame.getBackground().recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
